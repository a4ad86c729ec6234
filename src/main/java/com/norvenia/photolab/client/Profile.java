/*
 * Holds the signed-in user's profile as a lazily loaded in-memory singleton backed by a private
 * SharedPreferences file. Static getters read the singleton, which is loaded from preferences on
 * first access. setSelfUser replaces it and writes or removes all six keys in one editor, then
 * notifies observers of DbHelper.tabUri and posts a ProfileChangedEvent. Gender is stored as an
 * int through Gender.toInt and fromInt.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.ProfileChangedEvent;
import com.norvenia.photolab.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class Profile {
    /**
     * Stored with each saved profile; isValidVersion compares the stored value against this one,
     * and a profile that was never saved reads as 0.
     */
    private static final int VERSION = 2;
    public static final String PREFS_NAME = "current_profile";
    private static final String KEY_VERSION = "profile_version";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_SHARE_URL = "share_url";
    private static final String KEY_PROFILE_PIC = "profile_picture";

    /**
     * Sentinel for a missing or signed-out user, used both as the field default and as the
     * preference fallback.
     */
    public static final int INVALID_USER_ID = -1;

    private int version;
    private int userId = INVALID_USER_ID;
    private String userName;
    private String shareUrl;
    private String profilePicture;
    private Gender gender;

    /**
     * Snapshot of server user data; the name comes from getShortPrintName rather than a raw field.
     */
    private Profile(CompositionAPI.User user, Gender gender) {
        version = VERSION;
        userId = user.uid;
        userName = user.getShortPrintName();
        shareUrl = user.shareUrl;
        profilePicture = user.profilePicture;
        this.gender = gender;
    }

    /**
     * Reads each field with a fallback: version 0, userId -1, null strings, and gender null via
     * -1. If reading throws, the fields already read stay and the rest keep their defaults.
     */
    private Profile(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            version = preferences.getInt(KEY_VERSION, 0);
            userId = preferences.getInt(KEY_USER_ID, INVALID_USER_ID);
            userName = preferences.getString(KEY_USER_NAME, null);
            shareUrl = preferences.getString(KEY_SHARE_URL, null);
            profilePicture = preferences.getString(KEY_PROFILE_PIC, null);
            gender = Gender.fromInt(preferences.getInt(Gender.EXTRA, -1));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty profile used for sign-out: userId is INVALID_USER_ID, version is 0 and the rest are
     * null.
     */
    public Profile() {

    }

    /**
     * version is not compared, so profiles with the same user data are equal whatever their stored
     * version; setSelfUser relies on this comparison to decide whether to write.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Profile)) return false;

        Profile profile = (Profile) o;

        if (userId != profile.userId) return false;
        if (!Utils.isObjectEqual(userName, profile.userName)) return false;
        if (!Utils.isObjectEqual(profilePicture, profile.profilePicture)) return false;
        if (!Utils.isObjectEqual(gender, profile.gender)) return false;

        return shareUrl != null ? shareUrl.equals(profile.shareUrl) : profile.shareUrl == null;

    }

    public static String getUserName(Context context) {
        return getInstance(context).userName;
    }

    public static int getUserId(Context context) {
        return getInstance(context).userId;
    }

    public static String getShareUrl(Context context) {
        return getInstance(context).shareUrl;
    }

    public static String getProfilePicture(Context context) {
        return getInstance(context).profilePicture;
    }

    public static boolean isValidVersion(Context context) {
        return getInstance(context).version == VERSION;
    }

    public static Gender getGender(Context context) {
        return getInstance(context).gender;
    }

    /**
     * Volatile so the unlocked first read in getInstance sees a fully assigned profile.
     */
    private static volatile Profile instance;

    /**
     * The early return means setting an identical user, or clearing an already empty profile,
     * writes nothing and posts no event. A stored empty profile loads as userId -1 with null
     * fields, which equals new Profile(). The instance swap and the preference edit share the
     * class lock with getInstance.
     */
    public static void setSelfUser(Context context, CompositionAPI.User user, Gender gender) {
        Profile oldProfile = getInstance(context);
        Profile newProfile = user != null ? new Profile(user, gender) : new Profile();
        if (newProfile.equals(oldProfile)) return;

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        synchronized (Profile.class) {
            if (user == null) {
                instance = newProfile;

                editor.remove(KEY_VERSION);
                editor.remove(KEY_USER_ID);
                editor.remove(KEY_USER_NAME);
                editor.remove(KEY_SHARE_URL);
                editor.remove(KEY_PROFILE_PIC);
                editor.remove(Gender.EXTRA);
            } else {
                instance = newProfile;

                editor.putInt(KEY_VERSION, VERSION);
                editor.putInt(KEY_USER_ID, instance.userId);
                editor.putString(KEY_USER_NAME, instance.userName);
                editor.putString(KEY_SHARE_URL, instance.shareUrl);
                editor.putString(KEY_PROFILE_PIC, instance.profilePicture);
                editor.putInt(Gender.EXTRA, Gender.toInt(gender));
            }

            // apply writes to disk asynchronously, but the in-memory instance already holds the
            // new values, so the getters see them at once.
            editor.apply();
        }
        // Notifications go out after the instance is replaced, so listeners that read Profile get
        // the new data.
        context.getContentResolver().notifyChange(DbHelper.tabUri, null);
        EventBus.getDefault().post(new ProfileChangedEvent());
    }

    public static void clear(Context context) {
        setSelfUser(context, null, null);
    }

    /**
     * Loads from preferences only on first access; later calls return the cached object, so edits
     * made to the preference file by other code are not picked up.
     */
    private static Profile getInstance(Context context) {
        Profile localInstance = instance;
        if (localInstance == null) {
            synchronized (Profile.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Profile(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * The stored ints are explicit rather than ordinal: Female 0, Male 1 and no gender -1.
     */
    public enum Gender {
        Male,
        Female;

        public static final String EXTRA = "gender";

        public static final int INT_NO_GENDER = -1;

        private static final int INT_FEMALE = 0;
        private static final int INT_MALE = 1;

        public static int toInt(Gender gender) {
            if (gender == Male) {
                return INT_MALE;
            } else if (gender == Female) {
                return INT_FEMALE;
            } else {
                return INT_NO_GENDER;
            }
        }

        /**
         * @param aInt if INT_NO_GENDER return null
         */
        public static Gender fromInt(int aInt) {
            // Any unrecognised value also maps to null, just like INT_NO_GENDER.
            switch (aInt) {
                case INT_MALE:
                    return Male;
                case INT_FEMALE:
                    return Female;
                case INT_NO_GENDER:
                default:
                    return null;
            }
        }

        /**
         * Returns the stored int as text, so Male prints "1" and Female prints "0", not the
         * constant name.
         */
        @Override
        final public String toString() {
            return Integer.toString(toInt(this));
        }

        /**
         * Null-tolerant form: a null gender gives null rather than "-1".
         */
        public static String toString(Gender gender) {
            return gender == null ? null : gender.toString();
        }
    }
}
