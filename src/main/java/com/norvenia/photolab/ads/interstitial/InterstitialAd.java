/*
 * Base for full-screen ads built on the shared Ad class: interstitials are never reloadable,
 * report -1 as their cache time, and log an analytics "ad shown" event with provider, unit,
 * placement and index whenever cancelKill() runs. Subclasses supply wasKilled() and usually their
 * own show(); the default show() only tracks the activity.
 */
package com.norvenia.photolab.ads.interstitial;

import android.content.Context;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.Ad;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public abstract class InterstitialAd extends Ad {

    InterstitialAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);

    }

    public boolean show(BaseActivity activity, Callback callback){
        return super.trackActivity(activity);
    }

    @Override
    public final void cancelKill() {
        super.cancelKill();
        AnalyticsEvent.adShown(context, settings.provider, settings.unitId, placement, index);
    }

    @Override
    public final boolean isReloadable() {
        return false;
    }

    @Override
    public abstract boolean wasKilled();

    @Override
    public final long getCacheTimeMillis() {
        return -1;
    }

    /**
     * Passed to show(); the AdMob subclass calls onDismissed once the ad is closed.
     */
    public interface Callback {
        void onDismissed();
    }
}
