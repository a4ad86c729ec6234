// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves;
// tells a listener, on the main thread as the SDK does, that the ad server had no ad to give: there is no ad server
// here.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class NoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    /** Posts listener.onAdFailedToLoad(ERROR_CODE_NO_FILL); a null listener is told nothing. */
    public static void post(final AdListener listener, String adUnitId) {
        Log.i("Ads", "No ad server: no fill for ad unit " + adUnitId);
        if (listener == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Posts runnable on the main thread. */
    public static void post(Runnable runnable) {
        MAIN.post(runnable);
    }
}
