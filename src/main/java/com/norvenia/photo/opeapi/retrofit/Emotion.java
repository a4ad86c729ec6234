/*
 * Parcelable holder of string ids and names, alternative id and name lists, a tip and a multiFaces
 * count, passed in a Bundle under the EXTRA key. getFrom reads it back, and the Parcel constructor
 * and writeToParcel must keep the same field order.
 */
package com.norvenia.photo.opeapi.retrofit;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Emotion implements Parcelable {
    /**
     * The key is the simple class name, Emotion.
     */
    public static final String EXTRA = Emotion.class.getSimpleName();
    public String name;
    public String id;
    public String effectsId;
    public String norveniaFd;
    public String effectsIdFnf;
    public ArrayList<String> alternativeIds;
    public ArrayList<String> alternativeNames;
    public String tip;
    public int multiFaces;

    /**
     * Returns null when the Bundle is null, lacks the key or holds a different Parcelable type
     * under it.
     */
    public static Emotion getFrom(Bundle mArgs) {
        Emotion emotion = null;
        if(mArgs != null && mArgs.containsKey(EXTRA)) {
            Parcelable parcelable = mArgs.getParcelable(EXTRA);
            if (parcelable instanceof Emotion) {
                emotion = (Emotion) parcelable;
            }
        }
        return emotion;
    }

    public Emotion() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: six strings, the int, then the
     * two lists; reordering either side shifts every later field.
     */
    public Emotion(Parcel in, ClassLoader loader) {
        this.name = in.readString();
        this.id = in.readString();
        this.effectsId = in.readString();
        this.norveniaFd = in.readString();
        this.effectsIdFnf = in.readString();
        this.tip = in.readString();
        this.multiFaces = in.readInt();
        this.alternativeIds = in.createStringArrayList();
        this.alternativeNames = in.createStringArrayList();
    }

    public static final ClassLoaderCreator<Emotion> CREATOR = new ClassLoaderCreator<Emotion>() {
        @Override
        public Emotion createFromParcel(Parcel source, ClassLoader loader) {
            return new Emotion(source, loader);
        }

        @Override
        public Emotion createFromParcel(Parcel source) {
            // Without a loader this delegates to the two-argument form with null.
            return createFromParcel(source, null);
        }

        @Override
        public Emotion[] newArray(int size) {
            return new Emotion[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeString(this.effectsId);
        dest.writeString(this.norveniaFd);
        dest.writeString(this.effectsIdFnf);
        dest.writeString(this.tip);
        dest.writeInt(this.multiFaces);
        dest.writeStringList(this.alternativeIds);
        dest.writeStringList(this.alternativeNames);
    }
}
