package com.norvenia.photolab;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OnTerminateAppService;
import com.norvenia.photolab.sync.SyncAccountCreator;
import com.norvenia.photolab.utils.PrefsPreloader;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.StickerMarket;

/**
 * The Application. It warms up preferences, settings and analytics (which registers its activity
 * callbacks) before the first activity, creates the config sync account, and serves the
 * sticker module's store links and analytics.
 */
public class PhotoLab extends Application implements StickerMarket, IStickerAnalyticsTracker.TrackerProvider {

    private final IStickerAnalyticsTracker stickerTracker = new IStickerAnalyticsTracker() {
        @Override
        public void track(Context context, String event, EventParams params) {
            AnalyticsWrapper.getInstance(context).trackEvent(event, params);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsPreloader.preload(this);
        Settings.preloadAsync(this);
        AnalyticsWrapper.getInstance(this);
        OnTerminateAppService.launch(this);
        SyncAccountCreator.createSyncAccount(this);
    }

    /**
     * Store page of a sticker add-on app in this build's market.
     */
    @Override
    public Intent getMarketIntent(Activity activity, String packageName) {
        return BuildConfig.MARKET.getMarketIntent(activity, packageName, "stickers", "sticker_group");
    }

    @Override
    public IStickerAnalyticsTracker getTracker() {
        return stickerTracker;
    }
}
