/*
 * Base class for one ad whose lifetime is timed on the main thread. load logs a request. onLoaded
 * records the uptime it was shown, posts the kill task for 30 minutes later and logs success.
 * onFail marks the ad failed, logs, releases it and posts the slot-refill task. kill posts the
 * kill task for whatever lifetime remains, or runs it at once; cancelKill and destroy remove the
 * pending task. Subclasses supply release and whether a killed ad may be reloaded.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public abstract class Ad extends AdSettingsWrapper {

    /**
     * Shared by all ads, so kill and refill tasks always run on the main looper.
     */
    protected static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final String placement;
    public final int index;
    public final Context context;
    /**
     * Uptime stamps in milliseconds; -1 means not yet, and wasShown and wasKilled test for values
     * above 0.
     */
    private long shownTime = -1, killedTime = -1;
    protected String analyticsKey;
    protected boolean failed = false;
    protected boolean killScheduled = false;
    /**
     * One instance per ad, kept so removeCallbacks cancels exactly the task this ad posted.
     */
    private final Runnable killRunnable = new Ad$1(this);

    public Ad(Context context, Settings.Ads.AdSettings settings, String placement, int index) {
        super(settings);

        this.context = context;
        this.placement = placement;
        this.index = index;

    }

    public void load() {
        logRequest();
    }

    protected final boolean trackActivity(BaseActivity activity) {
        analyticsKey = AnalyticsUtils.getAnalyticsKey(activity);
        // Always returns false; it only records the activity's analytics key, which destroy later
        // logs with.
        return false;
    }

    public void onLoaded() {
        String tag = AdPreloadManager.TAG;
        String message = "ad (id=" + settings.id + ") onLoaded";
        shownTime = SystemClock.uptimeMillis();
        // Handler delays follow uptime, so time the device spends asleep does not count toward the
        // 30 minutes.
        mainHandler.postDelayed(killRunnable, 30 * DateUtils.MINUTE_IN_MILLIS);

        logShown();
    }

    protected abstract void release();

    protected void cancelKill() {
        // Setting killedTime switches later delay calculations from the 30-minute lifetime to the
        // after-shown cache time.
        killedTime = SystemClock.uptimeMillis();
        killScheduled = false;
        mainHandler.removeCallbacks(killRunnable);
        String tag = AdPreloadManager.TAG;
        String message = "remove postKill adId=" + settings.id;
    }

    public final void destroy() {
        mainHandler.removeCallbacks(killRunnable);
        String tag = AdPreloadManager.TAG;
        String message = "remove postKill adId=" + settings.id;

        // Uses the key recorded by trackActivity, which is null if that was never called.
        logEvent(analyticsKey);
    }

    public final void kill() {
        scheduleKill(false);
    }

    /**
     * With killed true only the flag is set. Otherwise the task is posted for the remaining delay,
     * or run now when killing is not allowed. For an unshown ad the delay is -1, which postDelayed
     * treats as no delay.
     */
    protected final void scheduleKill(boolean killed) {
        killScheduled = true;
        if (!killed) {
            if (isKillAllowed()) {
                long delay = getRemainingKillDelay();
                if (delay != 0) {
                    mainHandler.postDelayed(killRunnable, delay);
                    String tag = AdPreloadManager.TAG;
                    String message = "postKill adId=" + settings.id + " after " +
                            (delay < 2000 ? (delay + "ms") : (delay / 1000) + "s");
                    return;
                }
            }
            killRunnable.run();
        }
    }

    public final void onFail(Integer code, String message) {
        failed = true;
        Log.e(AdPreloadManager.TAG, "ad (id=" + settings.id + ") onFail: " + code + " " + message);

        logFail(code, message);

        release();
        // Posted rather than run inline, so the slot refill happens on the main thread after this
        // call returns.
        mainHandler.post(new Ad$2(this));

    }

    protected abstract boolean isReloadable();

    protected boolean wasKilled() {
        return killedTime > 0;
    }

    public final boolean wasShown() {
        return shownTime > 0;
    }

    protected long getCacheTimeMillis() {
        return Settings.getAdsAfterShownCacheTimeMillis(context);
    }

    private long getRemainingKillDelay() {
        // An unshown ad gets -1, which is nonzero, so isKillAllowed does not treat it as due.
        if (!wasShown()) {
            return -1;
        }

        long killDeadTime;
        if (wasKilled()) {
            long cacheTimeMillis = getCacheTimeMillis();
            // A cache time of 0 or less makes the deadline 0, which produces a negative remainder
            // and therefore 0, meaning kill now.
            killDeadTime = cacheTimeMillis > 0 ? killedTime + cacheTimeMillis : 0;// 0 - immediately
        } else {
            killDeadTime = shownTime + (30 * DateUtils.MINUTE_IN_MILLIS);
        }

        long remain = killDeadTime - SystemClock.uptimeMillis();
        // Anything under a second, including a passed deadline, counts as due; e.g. deadline 5000
        // at uptime 4500 gives 500, returned as 0.
        if (remain < 1000) { //< 1s
            remain = 0;
        }
        return remain;
    }

    public final boolean isKillAllowed() {
        // Requires the ad not to have failed, either never to have been killed or to be
        // reloadable, and some lifetime to remain or the ad to be unshown.
        return !failed && (!wasKilled() || isReloadable()) && getRemainingKillDelay() != 0;
    }

    protected void logRequest() {
        AnalyticsEvent.adRequested(context, settings.unitId);
    }

    protected void logShown() {
        AnalyticsEvent.logAdLoadResult(context, settings.unitId, 1, null, null);
    }

    protected void logFail(Integer code, String message) {
        AnalyticsEvent.logAdLoadResult(context, settings.unitId, 0, code != null ? Integer.toString(code) : null, message);
    }

    protected void logEvent(String groupByValue) {
        AnalyticsEvent.logAdEvent(context, groupByValue, settings.unitId, placement, index);
    }

}
