// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves: a crash-report
// service; here reported exceptions only go to the log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
