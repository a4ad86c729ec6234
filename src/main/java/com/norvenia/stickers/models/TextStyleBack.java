/*
 * Holds the parameters of the rounded box TextStyle.drawBackground paints behind text, namely
 * padding, colour, border stroke and corner radius, and writes and reads them through a Parcel in
 * the same field order.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.stickers.utils.Utils;

/*package */ class TextStyleBack implements Parcelable {

    /**
     * Evaluated once at class load, in pixels; the padding is also applied to TextStyle's
     * correction bounds when a style has a back.
     */
    public static final float DEFAULT_PADDING = Utils.dpToPx(10);
    final float padding;
    private final int color;
    final float stroke;
    final float radius;

    public TextStyleBack(float padding, int color, float stroke, float radius) {
        this.padding = padding;
        this.color = color;
        this.stroke = stroke;
        this.radius = radius;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.padding);
        dest.writeInt(this.color);
        dest.writeFloat(this.stroke);
        dest.writeFloat(this.radius);
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected TextStyleBack(Parcel in) {
        this.padding = in.readFloat();
        this.color = in.readInt();
        this.stroke = in.readFloat();
        this.radius = in.readFloat();
    }

    public static final Parcelable.Creator<TextStyleBack> CREATOR = new TextStyleBackCreator();
}
