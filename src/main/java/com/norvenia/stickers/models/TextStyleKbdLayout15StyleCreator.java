package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleKbdLayout15StyleCreator implements Parcelable.Creator<TextStyleOutline> {
    /**
     * Parcel creator registered for TextStyleKbdLayout15Style; it builds TextStyleOutline
     * instances.
     */
    @Override
    public final TextStyleOutline createFromParcel(Parcel in) {
        return new TextStyleOutline(in);
    }

    @Override
    public final TextStyleOutline[] newArray(int size) {
        return new TextStyleOutline[size];
    }
}
