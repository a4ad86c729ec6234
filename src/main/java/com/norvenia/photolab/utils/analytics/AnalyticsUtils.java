package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * Crash-report and screen-name helpers used by the analytics events. Reporting never throws.
 */
public class AnalyticsUtils {
    private static final String TAG = "AnalyticsUtils";

    /**
     * Sends a caught exception to the crash reporter. The context is not needed for that; callers
     * pass it, and null is allowed.
     */
    public static void logException(Throwable t, Context context) {
        if (t == null) return;
        try {
            Crashlytics.logException(t);
        } catch (Throwable crashlyticsError) {
            crashlyticsError.printStackTrace();
        }
    }

    /**
     * A breadcrumb for crash reports.
     */
    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    /**
     * Simple class name of the activity, e.g. "MainActivity" for
     * "com.norvenia.photolab.activities.MainActivity".
     */
    public static String getScreenName(Context context, String activityFullName) {
        if (activityFullName == null) return null;
        int dot = activityFullName.lastIndexOf('.');
        return dot < 0 ? activityFullName : activityFullName.substring(dot + 1);
    }

    public static String getScreenName(Activity activity) {
        return getScreenName(activity, activity.getClass().getName());
    }

    /**
     * Key that ads use for events about the screen they are shown on.
     */
    public static String getAnalyticsKey(Activity activity) {
        return getScreenName(activity);
    }
}
