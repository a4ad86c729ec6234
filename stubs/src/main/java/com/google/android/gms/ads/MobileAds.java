// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; the
// SDK's entry point.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "Mobile ads initialised for " + applicationId + " (no ad server: every load ends in no fill)");
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Activity activity) {
        return new RewardedVideoAd(activity);
    }
}
