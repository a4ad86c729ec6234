/*
 * Names the supported social login providers, each with a lowercase name. A provider is stored in
 * two ways. In Parcels it is written as its ordinal and rebuilt from values(). In
 * SharedPreferences it is stored as its name under the "social_provider" key and read back through
 * fromPrefs.
 */
package com.norvenia.photolab.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

public enum SocialProvider implements Parcelable {
    /**
     * Each name must equal one of the private constants below; a new provider needs a matching
     * case in fromPrefs, or reading it back yields null.
     */
    Facebook("facebook"),
    Instagram("instagram"),
    Google("google");

    public static final String EXTRA = "social_provider";

    public static final Parcelable.ClassLoaderCreator<SocialProvider> CREATOR = new ClassLoaderCreator<SocialProvider>() {
        @Override
        public SocialProvider createFromParcel(Parcel source, ClassLoader classLoader) {
            // Reordering constants changes what already-parcelled ints mean, and an out-of-range
            // int throws ArrayIndexOutOfBoundsException.
            return SocialProvider.values()[source.readInt()];
        }

        @Override
        public SocialProvider createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public SocialProvider[] newArray(int size) {
            return new SocialProvider[size];
        }
    };

    private static final String FACEBOOK = "facebook";
    private static final String INSTAGRAM = "instagram";
    private static final String GOOGLE = "google";

    private final String mName;

    private SocialProvider(String name) {
        this.mName = name;
    }

    public final String getName() {
        return mName;
    }

    @Override
    public final String toString() {
        // Returns the lowercase name, so Facebook prints as "facebook"; name() still returns
        // "Facebook".
        return getName();
    }

    public final void writeToPrefs(SharedPreferences.Editor editor) {
        // Only stages the value in the editor; committing or applying it is left to the caller.
        editor.putString(EXTRA, getName());
    }

    public static SocialProvider fromPrefs(SharedPreferences prefs) {
        String action = prefs.getString(EXTRA, null);
        // A missing key returns null. An unknown string also returns null, including a differently
        // cased one such as "Facebook", since the switch is case-sensitive.
        if (action == null) return null;
        switch (action) {
            case FACEBOOK:
                return Facebook;
            case INSTAGRAM:
                return Instagram;
            case GOOGLE:
                return Google;
            default:
                return null;
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
}
