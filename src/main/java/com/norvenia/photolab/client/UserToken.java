/*
 * Keeps the user's access token and social provider in memory, loaded once from private
 * preferences and replaced as a whole by setToken. setToken writes changes to disk, swaps the
 * cached object and tells RestClient to rebuild its client, then always updates the self profile.
 * clear signs out by passing all nulls.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvenia.photolab.models.SocialProvider;

public class UserToken {

    public static final String PREFS_NAME = "access_token";

    private static final String TOKEN_KEY = "token";

    private volatile static UserToken instance;

    private final String token;
    private final SocialProvider provider;

    private UserToken(String token, SocialProvider provider) {
        this.token = token;
        this.provider = provider;
    }

    private UserToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.token = prefs.getString(TOKEN_KEY, null);
        this.provider = SocialProvider.fromPrefs(prefs);
    }

    public static String getToken(Context context) {
        return getInstance(context).token;
    }

    public static boolean hasToken(Context context) {
        return getInstance(context).token != null;
    }

    public static SocialProvider getSocialProvider(Context context) {
        return getInstance(context).provider;
    }

    public static void setToken(Context context, SocialProvider provider, CompositionAPI.AuthResult result, Profile.Gender gender) {
        SharedPreferences.Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

        final UserToken current = getInstance(context);
        final String token = result != null ? result.token : null;

        // TextUtils.equals treats two nulls as equal and the provider is compared by identity.
        // Repeating the current values therefore writes nothing and keeps the client.
        if (!TextUtils.equals(current.token, token) || current.provider != provider) {

            synchronized (UserToken.class) {
                if (token == null) {
                    edit.remove(TOKEN_KEY);
                } else {
                    edit.putString(TOKEN_KEY, token);
                }
                if (provider == null) {
                    edit.remove("social_provider");
                } else {
                    provider.writeToPrefs(edit);
                }
                edit.apply();

                // A new immutable object replaces the cached one, so readers see either the old
                // pair or the new pair, never a mix.
                instance = new UserToken(token, provider);
            }

            RestClient.tokenChanged();

        }

        // Runs even when nothing changed, so the profile is updated on every call. A null result
        // passes a null user.
        Profile.setSelfUser(context, result != null ? result.me : null, gender);
    }

    public static void clear(Context context) {
        setToken(context, null, null, null);
        Profile.clear(context);
    }

    /**
     * Built from preferences on first use only. Later reads come from this cached object, so only
     * setToken changes what they see.
     */
    private static UserToken getInstance(Context context) {
        if (instance == null) {
            synchronized (UserToken.class) {
                if (instance == null) {
                    instance = new UserToken(context);
                }
            }
        }
        return instance;
    }
}
