/*
 * Wraps one rewarded video ad from the Mobile Ads SDK for a screen. The constructor registers this
 * object as the ad's listener and starts the first load; after each close another load is
 * requested so the next showAd has an ad ready. A loading flag guarded by lock keeps load requests
 * from overlapping and is cleared by the loaded and failed callbacks. Failures in load, show,
 * resume and pause are logged and reported to analytics rather than thrown.
 */
package com.norvenia.photolab.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class VideoAdsClient implements RewardedVideoAdListener {
    public final static String TAG = Utils.getTag(VideoAdsClient.class);

    static public interface VideoAdCallback {
        void onRewarded();
        void onClosed();
    }

    /**
     * Optional receiver of reward and close events; it may stay null, since both callbacks check
     * for it.
     */
    public VideoAdCallback callback;

    private Context context;
    private RewardedVideoAd rewardedVideoAd;
    private final String adUnitId;
    private final Object lock = new Object();
    private boolean loading;

    public VideoAdsClient(Activity activity) {
        // The application context, not the activity, is kept for building later ad requests.
        context = activity.getApplicationContext();
        // Use an activity context to get the rewarded video instance.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        adUnitId = Settings.getAdMobShareVideoId(activity);

        loadAd();
    }

    public final boolean isLoaded() {
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    public final void showAd() {
        // Does nothing when no ad has loaded yet, so callers can check isLoaded first.
        if (isLoaded()) {
            try {
                rewardedVideoAd.show();
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, null);
                Log.e(TAG, "Ad.show", e);
            }
        }
    }

    private void loadAd() {
        if(rewardedVideoAd == null) return;
        try {
            AdRequest adRequest = AdHelper.createAdRequest(this.context);
            // No request is sent when AdHelper.createAdRequest returns null, and loading stays
            // false so a later call can try again.
            if(adRequest == null) {
                return;
            }
            // Only one load is in flight at a time; the flag stays set until
            // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad clears it.
            synchronized (this.lock) {
                if(!this.loading) {
                    this.loading = true;
                    rewardedVideoAd.loadAd(adUnitId, adRequest);
                }
            }
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, null);
            Log.e(TAG, "loadAd failed", e);
        }
    }


    /**
     * resume and pause pass the host activity's lifecycle on to the ad object.
     */
    public final void resume(Activity activity) {
        if (rewardedVideoAd != null) {
            try {
                rewardedVideoAd.resume(activity);
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, activity);
                Log.e(TAG, "onResume", e);
            }
        }
    }

    public final void pause(Activity activity) {
        if (rewardedVideoAd != null) {
            try {
                rewardedVideoAd.pause(activity);
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, activity);
                Log.e(TAG, "onPause", e);
            }
        }
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        synchronized (this.lock) {
            this.loading = false;
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if(callback != null) {
            callback.onClosed();
        }
        // The callback's onClosed runs before the next load is requested.
        loadAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The RewardItem's type and amount are not passed on; the callback only learns that a
        // reward was earned.
        if(callback != null) {
            callback.onRewarded();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // A failed load only clears the flag; no new load starts until the next close.
        synchronized (this.lock) {
            this.loading = false;
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }
}
