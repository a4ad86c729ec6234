/*
 * Describes a linear text gradient: its direction, its colour stops, optional stop positions and
 * which stops take the user's colour. It is written to and read from a Parcel in field order.
 * Because equals is not overridden, TextStyle.equals treats two gradients as equal only when they
 * are the same object.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/* package */ class TextStyleGradient implements Parcelable {
    final boolean horizontal;
    final int[] colors;
    /**
     * May be null for evenly spaced stops; Parcel writes a null array and reads it back as null.
     */
    final float[] positions;
    /**
     * Entries beyond the array's length count as not editable in drawBackground.
     */
    final boolean[] editable;

    public TextStyleGradient(boolean horizontal, int[] colors, float[] positions, boolean[] editable) {
        this.horizontal = horizontal;
        this.colors = colors;
        this.positions = positions;
        this.editable = editable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.horizontal ? 1 : 0);
        dest.writeIntArray(this.colors);
        dest.writeFloatArray(this.positions);
        dest.writeBooleanArray(this.editable);
    }

    protected TextStyleGradient(Parcel in) {
        this.horizontal = in.readInt() == 1;
        this.colors = in.createIntArray();
        this.positions = in.createFloatArray();
        this.editable = in.createBooleanArray();
    }

    public static final Parcelable.Creator<TextStyleGradient> CREATOR = new TextStyleGradientCreator();
}
