/*
 * Parceled by constant name, not by ordinal, so reordering the constants does not change what a
 * saved Parcel restores, but renaming one breaks old data.
 */
package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display state of a sticker; saved in its state Bundle.
 */
public enum StickerState implements Parcelable {
    Visible,
    Focused,
    Transformed,
    NonFocusable;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<StickerState> CREATOR = new Creator<StickerState>() {
        @Override
        public StickerState createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
            // for null.
            return StickerState.valueOf(in.readString());
        }

        @Override
        public StickerState[] newArray(int size) {
            return new StickerState[size];
        }
    };
}
