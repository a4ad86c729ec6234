/*
 * Receives the rewarded video ad result for the share screen and logs how the ad was closed. A
 * reward removes the watermark sticker if the fragment is still alive. It also posts a sticky
 * RewardedEvent in every case, so subscribers that register later still receive it.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;

class ShareFragment$6 implements VideoAdsClient.VideoAdCallback {

    final String adMobVideoId;
    final Context context;
    /**
     * Set on reward, so that onClosed does not also log a forced close for the same ad.
     */
    boolean rewarded;
    final String legacyId;
    final String trackingInfo;
    final ShareFragment fragment;

    ShareFragment$6(final ShareFragment fragment, final Context context, final String legacyId, final String adMobVideoId, final String trackingInfo) {
        this.fragment = fragment;
        this.context = context;
        this.legacyId = legacyId;
        this.adMobVideoId = adMobVideoId;
        this.trackingInfo = trackingInfo;
    }

    @Override
    public final void onRewarded() {
        this.rewarded = true;
        AnalyticsEvent.rewardedVideoClosed(this.context, this.legacyId, this.adMobVideoId, "end_close", this.trackingInfo);
        if (!Utils.isDead(this.fragment)) {
            this.fragment.removeWatermarkSticker();
        }

        EventBus.getDefault().postSticky(new RewardedEvent());
    }

    @Override
    public final void onClosed() {
        if (!this.rewarded) {
            // Only an ad closed before the reward is logged as "force_close"; a rewarded ad was
            // already logged as "end_close".
            AnalyticsEvent.rewardedVideoClosed(this.context, this.legacyId, this.adMobVideoId, "force_close", this.trackingInfo);
        }
    }
}
