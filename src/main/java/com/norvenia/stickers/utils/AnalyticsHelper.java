/*
 * Sends named analytics events, each with a small parameter map built by EventParams, to a tracker
 * that is looked up once from the application object and then reused, and reports caught
 * exceptions to Crashlytics. Every log method first calls getTracker with its context, so the
 * first call whose context has an application implementing TrackerProvider fixes the tracker for
 * the process. Until then, events go to the NO_OP tracker. The prime methods only trigger that
 * lookup early, so later calls find the cached tracker.
 */
package com.norvenia.stickers.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.norvenia.analytics.vmanalytics.EventParams;

public class AnalyticsHelper {

    /**
     * Cached tracker shared by all threads; volatile so a tracker stored by one thread is seen by
     * the others without locking.
     */
    private static volatile IStickerAnalyticsTracker tracker;

    /**
     * Reads the cache into a local once, so the null check and the return see the same value. On a
     * miss it asks the application context, not the given context, for a tracker and caches it. A
     * null context, an application that is not a TrackerProvider, or a provider returning null all
     * yield NO_OP. NO_OP is not cached, so a later call with a suitable context can still resolve
     * the real tracker.
     */
    private static IStickerAnalyticsTracker getTracker(Context context) {
        IStickerAnalyticsTracker tracker = AnalyticsHelper.tracker;
        if (tracker == null && context != null &&
                context.getApplicationContext() instanceof IStickerAnalyticsTracker.TrackerProvider) {
            tracker = ((IStickerAnalyticsTracker.TrackerProvider) context.getApplicationContext()).getTracker();
            AnalyticsHelper.tracker = tracker;
        }
        if (tracker == null) {
            return IStickerAnalyticsTracker.NO_OP;
        }
        return tracker;
    }

    /**
     * Catches any Throwable from Crashlytics and only prints it, so reporting an exception never
     * throws into the caller's own error handling.
     */
    public static void logException(final Throwable e) {
        try {
            Crashlytics.logException(e);
        } catch (Throwable crashlyticsError) {
            crashlyticsError.printStackTrace();
        }
    }

    /**
     * Resolves and caches the tracker ahead of the first event; the returned tracker is discarded.
     */
    public static void primeTracker(Activity activity) {
        getTracker(activity);
    }

    /**
     * Does the same lookup as primeTracker.
     */
    public static void primeTrackerForActivity(Activity activity) {
        getTracker(activity);
    }

    public static void logGroupBuyClick(Context context, String groupName) {
        getTracker(context)
                .track(context, "stickers_group_buy_click",
                        EventParams.newBuilder()
                                .put("groupName", groupName)
                                .params);
    }

    public static void logInstallPaidUpClick(Context context, String groupName) {
        getTracker(context)
                .track(context, "install_paid_up_stickers_click",
                        EventParams.newBuilder()
                                .put("groupName", groupName)
                                .params);
    }

    public static void logGroupInstallClick(Context context, String groupName) {
        getTracker(context)
                .track(context, "stickers_group_install_click",
                        EventParams.newBuilder()
                                .put("groupName", groupName)
                                .params);
    }

    public static void logGroupInstalled(Context context, String appIdSuffix) {
        getTracker(context)
                .track(context, "stickers_group_installed",
                        EventParams.newBuilder()
                                .put("appIdSuffix", appIdSuffix)
                                .params);
    }

    /**
     * A null uri throws NullPointerException at uri.getHost(). Added, deleted and falsely removed
     * stickers all send the same host and lastPathSegment keys, so their events can be matched by
     * sticker.
     */
    public static void logStickerAdded(Context context, Uri uri) {
        getTracker(context)
                .track(context, "sticker_added",
                        EventParams.newBuilder()
                                .put("host", uri.getHost())
                                .put("lastPathSegment", uri.getLastPathSegment())
                                .params);
    }

    /**
     * The boolean is sent as the word accept or skip rather than true or false.
     */
    public static void logGroupDownloadPrompt(Context context, String stickerGroup, boolean accept) {
        getTracker(context)
                .track(context, "stickers_group_download_prompt",
                        EventParams.newBuilder()
                                .put("groupName", stickerGroup)
                                .put("accept", accept ? "accept" : "skip")
                                .params);
    }

    public static void logClickTextFont(Context context, String font) {
        getTracker(context)
                .track(context, "click_text_font",
                        EventParams.newBuilder()
                                .put("id", font + "1")
                                .params);
    }

    /**
     * Reports the style position one-based: index 0 is sent as id 1.
     */
    public static void logClickTextStyle(Context context, int indexOfStyle) {
        getTracker(context)
                .track(context, "click_text_style",
                        EventParams.newBuilder()
                                .put("id", indexOfStyle + 1)
                                .params);
    }

    /**
     * Sent as a non-fatal exception event with a free-text description; unlike logException it
     * goes to the analytics tracker, not Crashlytics.
     */
    public static void logExceptionEvent(Context context, String description) {
        getTracker(context)
                .track(context, "exception",
                        EventParams.newBuilder()
                                .put("description", description)
                                .put("fatal", false)
                                .params);
    }

    public static void logStickerDeleted(Context context, Uri uri) {
        getTracker(context)
                .track(context, "sticker_deleted",
                        EventParams.newBuilder()
                                .put("host", uri.getHost())
                                .put("lastPathSegment", uri.getLastPathSegment())
                                .params);
    }

    public static void logStickerFalseRemoval(Context context, Uri uri) {
        getTracker(context)
                .track(context, "sticker_false_removal",
                        EventParams.newBuilder()
                                .put("host", uri.getHost())
                                .put("lastPathSegment", uri.getLastPathSegment())
                                .params);
    }

    public static void logGroupSelected(Context context, String title) {
        getTracker(context)
                .track(context, "stickers_group_selected",
                        EventParams.newBuilder()
                                .put("groupName", title)
                                .params);
    }

    public static void logMaxImageStickersReached(Context context, int mMaxImages) {
        getTracker(context)
                .track(context, "max_image_stickers_reached",
                        EventParams.newBuilder()
                                .put("mMaxImages", mMaxImages)
                                .params);
    }

    public static void logProcessingTime(Context context, String pixels, long time) {
        getTracker(context)
                .track(context, "processing_time",
                        EventParams.newBuilder()
                                .put("pixels", pixels)
                                .put("time", time)
                                .params);
    }

    public static void logTextAddClosed(Context context, String templateLegacyId) {
        getTracker(context)
                .track(context, "text_add_closed",
                        EventParams.newBuilder()
                                .put("templateLegacyId", templateLegacyId)
                                .params);
    }

    /**
     * An isUp of true is sent as from=up and false as from=back, alongside the screen name.
     */
    public static void logBackButton(Context context, boolean isUp, String screenName) {
        getTracker(context).track(
                context,
                "back_button",
                EventParams.newBuilder()
                        .put("screenName", screenName)
                        .put("from", isUp ? "up" : "back")
                        .params);
    }

}
