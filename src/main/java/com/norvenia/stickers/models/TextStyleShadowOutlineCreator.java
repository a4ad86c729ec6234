/*
 * Rebuilds TextStyleShadowOutline objects from a Parcel through its Parcel constructor and
 * allocates typed arrays for TextStyleShadowOutline.CREATOR.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */
final class TextStyleShadowOutlineCreator implements Parcelable.Creator<TextStyleShadowOutline> {
    @Override
    public final TextStyleShadowOutline createFromParcel(Parcel in) {
        return new TextStyleShadowOutline(in);
    }

    @Override
    public final TextStyleShadowOutline[] newArray(int size) {
        return new TextStyleShadowOutline[size];
    }
}
