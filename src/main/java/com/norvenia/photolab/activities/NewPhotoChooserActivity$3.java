/*
 * Logs how a rewarded video ad for a pro combo ended, using the captured source and placement.
 * onRewarded marks the reward, logs an end_close and posts a sticky RewardedEvent. onClosed logs a
 * force_close only when no reward was recorded first, so this depends on onRewarded being called
 * before onClosed.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import org.greenrobot.eventbus.EventBus;

class NewPhotoChooserActivity$3 implements VideoAdsClient.VideoAdCallback {
    final /* synthetic */ NewPhotoChooserActivity this$0;
    final /* synthetic */ String val$placement;
    final /* synthetic */ String val$source;

    NewPhotoChooserActivity$3(NewPhotoChooserActivity this$0, String str, String str2) {
        this.this$0 = this$0;
        this.val$source = str;
        this.val$placement = str2;
    }

    /**
     * The flag is never reset, so each instance covers a single ad showing.
     */
    boolean rewarded;

    @Override
    public final void onRewarded() {
        this.rewarded = true;
        AnalyticsEvent.logRewardedVideo(this.this$0, this.val$source, this.val$placement, "end_close", "pro_combo");
        EventBus.getDefault().postSticky(new RewardedEvent());
    }

    @Override
    public final void onClosed() {
        if (!this.rewarded) {
            AnalyticsEvent.logRewardedVideo(this.this$0, this.val$source, this.val$placement, "force_close", "pro_combo");
        }
    }
}
