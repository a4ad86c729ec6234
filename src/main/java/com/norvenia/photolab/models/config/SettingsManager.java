package com.norvenia.photolab.models.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;

/**
 * Keeps the current Settings in memory and as JSON in its preferences file, so the settings of
 * the last config survive a restart. Until a config arrives, defaults (new Settings()) apply.
 */
public class SettingsManager {
    public static final String TAG = Utils.getTag(SettingsManager.class);
    private static final String KEY_SETTINGS = "settings";

    private static volatile SettingsManager instance;

    private final Context context;
    private volatile Settings settings;

    private SettingsManager(Context context) {
        this.context = context;
        this.settings = load(context);
    }

    public static SettingsManager get(Context context) {
        if (instance == null) {
            synchronized (SettingsManager.class) {
                if (instance == null) {
                    instance = new SettingsManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unreadable stored value gives the defaults.
     */
    private static Settings load(Context context) {
        String json = getPreferences(context).getString(KEY_SETTINGS, null);
        if (json != null) {
            try {
                Settings settings = Helper.getGson().fromJson(json, Settings.class);
                if (settings != null) {
                    return settings;
                }
            } catch (Throwable e) {
                Log.e(TAG, "load", e);
            }
        }
        return new Settings();
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Null (a config without settings) brings back the defaults.
     */
    public void edit(Settings settings) {
        synchronized (this) {
            this.settings = settings != null ? settings : new Settings();
            SharedPreferences.Editor editor = getPreferences(context).edit();
            if (settings != null) {
                editor.putString(KEY_SETTINGS, Helper.getGson().toJson(settings, Settings.class));
            } else {
                editor.remove(KEY_SETTINGS);
            }
            editor.commit();
        }
    }
}
