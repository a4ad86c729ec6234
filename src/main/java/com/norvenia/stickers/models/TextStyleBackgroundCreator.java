/*
 * Rebuilds TextStyleBackground objects from a Parcel through its Parcel constructor and allocates
 * typed arrays for TextStyleBackground.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleBackgroundCreator implements Parcelable.Creator<TextStyleBackground> {
    @Override
    public final TextStyleBackground createFromParcel(Parcel in) {
        return new TextStyleBackground(in);
    }

    @Override
    public final TextStyleBackground[] newArray(int size) {
        return new TextStyleBackground[size];
    }
}
