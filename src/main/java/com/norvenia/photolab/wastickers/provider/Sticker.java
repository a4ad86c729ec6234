/*
 * Holds one sticker entry for the content provider: its image file name, its emoji list, the
 * config entry it came from and a size, and moves between processes as a Parcelable.
 */
package com.norvenia.photolab.wastickers.provider;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.norvenia.photolab.models.config.Settings;

import java.util.List;

class Sticker implements Parcelable {

    List<String> emojis;
    String imageFile;
    Settings.WASticker waSticker;
    /**
     * Not set by the constructor, so it starts at 0, but it is still written to and read from the
     * parcel.
     */
    long size;

    Sticker(@NonNull String imageFile,
            @NonNull List<String> emojis,
            @NonNull Settings.WASticker sticker) {
        this.waSticker = sticker;
        this.imageFile = imageFile;
        this.emojis = emojis;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them (config entry, file name,
     * emojis, size); changing one method without the other corrupts every read after the first
     * mismatch.
     */
    protected Sticker(Parcel in, ClassLoader loader) {
        waSticker = in.readParcelable(loader);
        imageFile = in.readString();
        emojis = in.createStringArrayList();
        size = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(waSticker, flags);
        dest.writeString(imageFile);
        dest.writeStringList(emojis);
        dest.writeLong(size);
    }

    public int describeContents() {
        return 0;
    }

    /**
     * A ClassLoaderCreator lets the nested config Parcelable be read with the caller's loader; the
     * plain overload falls back to Sticker's own loader.
     */
    public static final Parcelable.ClassLoaderCreator<Sticker> CREATOR = new ClassLoaderCreator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel source, ClassLoader loader) {
            return new Sticker(source, loader);
        }

        @Override
        public Sticker createFromParcel(Parcel source) {
            return new Sticker(source, Sticker.class.getClassLoader());
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };
}
