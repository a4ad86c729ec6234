/*
 * Ad display kinds that pass through a Parcel as their ordinal.
 */
package com.norvenia.photolab.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvenia.photolab.utils.Utils;

public enum AdType implements Parcelable {
    NONE, BANNER, INTERSTITIAL;

    public static final String TAG = Utils.getShortTag(AdType.class);
    public static final String EXTRA = TAG;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reading maps the int straight back through values().
        // Reordering or inserting constants changes which type an int stands for, and an int
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        dest.writeInt(ordinal());
    }

    public static final ClassLoaderCreator<AdType> CREATOR = new ClassLoaderCreator<AdType>() {
        @Override
        public AdType createFromParcel(Parcel source, ClassLoader loader) {
            return AdType.values()[source.readInt()];
        }

        @Override
        public AdType createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public AdType[] newArray(int size) {
            return new AdType[size];
        }
    };
}
