package com.norvenia.stickers.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The kind of a sticker; saved in its state Bundle under EXTRA so the matching drawable class can
 * be restored.
 */
public enum StickerKind implements Parcelable {
    Image,
    Text,
    CroppedImage,
    CropZone,
    Watermark;

    public static final String EXTRA = "sticker_kind";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    public static final Creator<StickerKind> CREATOR = new Creator<StickerKind>() {
        @Override
        public StickerKind createFromParcel(Parcel in) {
            return StickerKind.valueOf(in.readString());
        }

        @Override
        public StickerKind[] newArray(int size) {
            return new StickerKind[size];
        }
    };
}
