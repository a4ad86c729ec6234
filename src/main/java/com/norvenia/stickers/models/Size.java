/*
 * An immutable pair compared by value, so it works as a map key. It writes itself to a Parcel as
 * width then height, and the Parcel constructor reads them back in that order. getFrom gives back
 * a Size stored in a Bundle under EXTRA, or null.
 */
package com.norvenia.stickers.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Width and height of an image in pixels. Passed in Bundles under EXTRA.
 */
public class Size implements Parcelable {
    public static final String EXTRA = Size.class.getSimpleName();

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    protected Size(Parcel in) {
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * Width divided by height; 0 when the height is not positive.
     */
    public float getAspect() {
        // E.g. 1200x630 gives about 1.905.
        return height > 0 ? (float) width / height : 0f;
    }

    public static Size getFrom(Bundle args) {
        if (args != null && args.containsKey(EXTRA)) {
            Parcelable parcelable = args.getParcelable(EXTRA);
            // Guards against some other Parcelable stored under the same key.
            if (parcelable instanceof Size) {
                return (Size) parcelable;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Size)) return false;
        Size size = (Size) o;
        return width == size.width && height == size.height;
    }

    @Override
    public int hashCode() {
        // Consistent with equals; e.g. 2x3 hashes to 31*2+3 = 65.
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, or width and height are swapped.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<Size> CREATOR = new Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
