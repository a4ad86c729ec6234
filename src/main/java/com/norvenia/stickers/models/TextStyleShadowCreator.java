/*
 * Rebuilds TextStyleShadow objects from a Parcel through its Parcel constructor and allocates
 * typed arrays for TextStyleShadow.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleShadowCreator implements Parcelable.Creator<TextStyleShadow> {
    @Override
    public final TextStyleShadow createFromParcel(Parcel in) {
        return new TextStyleShadow(in);
    }

    @Override
    public final TextStyleShadow[] newArray(int size) {
        return new TextStyleShadow[size];
    }
}
