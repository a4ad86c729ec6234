/*
 * Rebuilds TextStyleGradient objects from a Parcel through its Parcel constructor and allocates
 * typed arrays for TextStyleGradient.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleGradientCreator implements Parcelable.Creator<TextStyleGradient> {
    @Override
    public final TextStyleGradient createFromParcel(Parcel in) {
        return new TextStyleGradient(in);
    }

    @Override
    public final TextStyleGradient[] newArray(int size) {
        return new TextStyleGradient[size];
    }
}
