/*
 * Runnable that AdHelper.initAds posts onto the main looper. It first applies the stored test-ad
 * setting, then initializes the Mobile Ads SDK. Each step has its own catch, so a failure in the
 * first step still lets the SDK start.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;

final class AdHelper$1 implements Runnable {
    final Context context;

    AdHelper$1(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            boolean testMode = EasterEggDialogFragment.testAdController.readStoredValue(this.context);
            AdHelper.applyTestMode(this.context, testMode);
        } catch (Throwable t) {
            Log.e(AdHelper.logTag, "Test ad init", t);
        }

        try {
            MobileAds.initialize(this.context, "YOUR_ADMOB_APP_ID");
        } catch (Throwable t) {
            Log.e(AdHelper.logTag, "MobileAds init", t);
        }
    }
}
