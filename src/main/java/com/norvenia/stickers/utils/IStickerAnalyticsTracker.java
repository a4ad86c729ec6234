package com.norvenia.stickers.utils;

import android.content.Context;

import com.norvenia.analytics.vmanalytics.EventParams;

/**
 * Receives the sticker module's analytics events. The app supplies one through an Application
 * that implements TrackerProvider.
 */
public interface IStickerAnalyticsTracker {

    /**
     * Drops every event.
     */
    IStickerAnalyticsTracker NO_OP = (context, event, params) -> {
    };

    void track(Context context, String event, EventParams params);

    interface TrackerProvider {
        IStickerAnalyticsTracker getTracker();
    }
}
