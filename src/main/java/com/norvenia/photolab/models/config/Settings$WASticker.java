package com.norvenia.photolab.models.config;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker entry that can be passed through a Parcel.
 */
public class Settings$WASticker implements Parcelable {

    public int comboId;
    public int isPro;
    public String[] emojis;
    public String url;

    public boolean isPro() {
        // Only exactly 1 marks a pro sticker.
        return isPro == 1;
    }

    public Settings$WASticker() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: comboId, isPro,
        // emojis, then url.
        dest.writeInt(this.comboId);
        dest.writeInt(this.isPro);
        dest.writeStringArray(this.emojis);
        dest.writeString(this.url);
    }

    /**
     * loader is accepted but not read.
     */
    protected Settings$WASticker(Parcel in, ClassLoader loader) {
        this.comboId = in.readInt();
        this.isPro = in.readInt();
        this.emojis = in.createStringArray();
        this.url = in.readString();
    }

    public static final Creator<Settings$WASticker> CREATOR = new ClassLoaderCreator<Settings$WASticker>() {
        @Override
        public Settings$WASticker createFromParcel(Parcel in, ClassLoader loader) {
            return new Settings$WASticker(in, loader);
        }

        @Override
        public Settings$WASticker createFromParcel(Parcel source) {
            // The plain variant delegates with a null loader.
            return createFromParcel(source, null);
        }

        @Override
        public Settings$WASticker[] newArray(int size) {
            return new Settings$WASticker[size];
        }
    };
}
