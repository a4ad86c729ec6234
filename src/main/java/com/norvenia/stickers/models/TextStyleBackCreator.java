/*
 * Rebuilds TextStyleBack objects from a Parcel through its Parcel constructor and allocates typed
 * arrays for TextStyleBack.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleBackCreator implements Parcelable.Creator<TextStyleBack> {
    @Override
    public final TextStyleBack createFromParcel(Parcel in) {
        return new TextStyleBack(in);
    }

    @Override
    public final TextStyleBack[] newArray(int size) {
        return new TextStyleBack[size];
    }
}
