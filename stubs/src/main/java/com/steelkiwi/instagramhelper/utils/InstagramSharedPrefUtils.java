// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; the login's token and
// user, kept in shared preferences (the login stand-in stores none, since it can only be cancelled).
package com.steelkiwi.instagramhelper.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.steelkiwi.instagramhelper.model.Data;

public final class InstagramSharedPrefUtils {
    private static final String PREFS = "instagram_helper";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER = "user";

    private InstagramSharedPrefUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored user, or null. */
    public static Data a(Context context) {
        String json = prefs(context).getString(KEY_USER, null);
        return json == null ? null : new Gson().fromJson(json, Data.class);
    }

    /** The stored access token, or null. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
