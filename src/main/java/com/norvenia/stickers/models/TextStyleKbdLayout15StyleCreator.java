/*
 * Rebuilds TextStyleKbdLayout15Style objects from a Parcel and allocates typed arrays for them,
 * backing that class's CREATOR field.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleKbdLayout15StyleCreator implements Parcelable.Creator<TextStyleKbdLayout15Style> {
    /**
     * Parcel creator for TextStyleKbdLayout15Style; delegates to its Parcel constructor.
     */
    @Override
    public final TextStyleKbdLayout15Style createFromParcel(Parcel in) {
        return new TextStyleKbdLayout15Style(in);
    }

    @Override
    public final TextStyleKbdLayout15Style[] newArray(int size) {
        return new TextStyleKbdLayout15Style[size];
    }
}
