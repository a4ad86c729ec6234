/*
 * Rebuilds TextStyleOriginal objects from a Parcel through its Parcel constructor and allocates
 * typed arrays for TextStyleOriginal.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleOriginalCreator implements Parcelable.Creator<TextStyleOriginal> {
    @Override
    public final TextStyleOriginal createFromParcel(Parcel in) {
        return new TextStyleOriginal(in);
    }

    @Override
    public final TextStyleOriginal[] newArray(int size) {
        return new TextStyleOriginal[size];
    }
}
