/*
 * Rebuilds TextStyleOutline objects from a Parcel through its Parcel constructor and allocates
 * typed arrays for TextStyleOutline.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleOutlineCreator implements Parcelable.Creator<TextStyleOutline> {
    @Override
    public final TextStyleOutline createFromParcel(Parcel in) {
        return new TextStyleOutline(in);
    }

    @Override
    public final TextStyleOutline[] newArray(int size) {
        return new TextStyleOutline[size];
    }
}
