// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves; a
// rewarded video ad. With no ad server here, every load ends in onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL),
// so it is never loaded and no reward is given.
package com.google.android.gms.ads.reward;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NoFill;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context) {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        Log.i("Ads", "No ad server: no fill for rewarded ad unit " + adUnitId);
        final RewardedVideoAdListener target = listener;
        if (target != null) {
            NoFill.post(new Runnable() {
                @Override
                public void run() {
                    target.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "The rewarded video has not loaded, so it cannot be shown.");
    }

    public void pause(Activity activity) {
    }

    public void resume(Activity activity) {
    }
}
