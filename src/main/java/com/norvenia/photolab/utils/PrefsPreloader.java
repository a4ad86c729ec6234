/*
 * Opens SharedPreferences files by name once, ahead of use, so the platform starts loading and
 * caches them. Which lists are opened depends on the runtime type of the context given to preload.
 * A context of any other type opens nothing.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.norvenia.photolab.PhotoLab;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.DbImpl;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public class PrefsPreloader {

    public static final String TAG = Utils.getTag(PrefsPreloader.class);

    /**
     * Each entry is a preferences file name passed as is to getSharedPreferences.
     */
    private static final String[] photoLabPrefsNames = {
            "VMNorveniaAnalyticProv",
            AnalyticsWrapper.TAG,
            DbImpl.TAG,
            "remote_config",
            AnalyticsDeviceBasicInfo.TAG,
            EasterEggDialogFragment.TAG,
    };

    private static final String[] commonPrefsNames = new String[]{
            "firstrun",
            Settings.TAG,
            "composition_client",
            "current_profile",
            "access_token",
            "app_first_run_show_drawer",
    };

    /**
     * Repeats the six entries of commonPrefsNames and adds three more; preload opens it for the
     * application context.
     */
    private static final String[] extendedPrefsNames = new String[]{
            "firstrun",
            Settings.TAG,
            "composition_client",
            "current_profile",
            "access_token",
            "app_first_run_show_drawer",

            "com.facebook.ads.FEATURE_CONFIG",
            "5e10e69cbfa5dc01ab44405b53776d53",
            EasterEggDialogFragment.TAG,
    };

    private static final String[] keyboardPrefsNames = new String[]{
            "KbdSettingsActivity",
            "NorveniaKbd",

            "5e10e69cbfa5dc01ab44405b53776d53",
            Settings.TAG,
            "composition_client",
    };

    private static final String[] instagramPrefsNames = new String[]{
            PermissionHelper.TAG,
            "com.steelkiwi.instagramhelper.SharedPrefUtils",
            ""
    };

    private static final String[] instagramHelperPrefsNames = new String[]{
            PermissionHelper.TAG,
            "com.steelkiwi.instagramhelper.SharedPrefUtils",
    };

    private static final String[] cropPrefsNames = new String[]{
            RateUsDialogFragment.logTag,
    };

    private static void preloadPrefs(Context context, String... prefsNames) {
        // All files are opened through the application context, so the same process-wide cache
        // serves later lookups from any component.
        Context appContext = context.getApplicationContext();

        //noinspection ResourceType
        for (String name : prefsNames) {
            // The returned instance is discarded; the call is made only so the file is opened. A
            // name that appears in two lists, such as EasterEggDialogFragment.TAG, is only a cache
            // lookup the second time.
            appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        }
    }

    public static void preload(Context context) {
        // The application object loads the two largest lists, MainActivity the permission and
        // helper files, and CropNRotateActivity only the rate-us file.
        if (context instanceof PhotoLab) {
            preloadPrefs(context, photoLabPrefsNames);
            preloadPrefs(context, extendedPrefsNames);
        } else if (context instanceof MainActivity) {
            preloadPrefs(context, instagramHelperPrefsNames);
        } else if (context instanceof CropNRotateActivity) {
            preloadPrefs(context, cropPrefsNames);
        }
    }
}
