/*
 * Keeps one process-wide cache of native ad cells and scroll ad holders for each AdSource, and
 * loads them on demand as list views ask for ads. obtainCell and obtainScrollAd hand out cached
 * holders. When a source is below its limit or has no holder yet, they start a load instead. Load
 * callbacks add or replace holders, reset or raise failure counts, top up the remaining slots
 * through fillCells, and post onAdsUpdated to the registered listeners on the main thread. Two
 * AtomicBoolean flags allow at most one cell load and one scroll load in flight. refreshExpired
 * reloads holders past their lifetime, which is 30 s once bound or inflated and one hour
 * otherwise.
 */
package com.norvenia.photolab.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.norvenia.photolab.ads.cells.AdMobUnifiedNativeAd;
import com.norvenia.photolab.ads.cells.FBNativeAd;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdCellFetcher {

    static final String logTag = Utils.getShortTag(AdCellFetcher.class);

    /**
     * Position the caller marks as current; a holder whose adPosition equals it stays there and is
     * not handed to a different position.
     */
    public int currentPosition;

    /**
     * Volatile so the double-checked locking in getOrCreateInstance publishes a fully built
     * instance; it holds only the application context and a weak activity reference.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile AdCellFetcher instance;

    public static AdCellFetcher getInstance() {
        return instance;
    }

    /**
     * The activity is only used for click analytics; the weak reference replaces any earlier one
     * and does not keep a finished activity alive.
     */
    public static AdCellFetcher bindActivity(Context context, Activity activity) {
        AdCellFetcher fetcher = getOrCreateInstance(context);
        fetcher.activityRef = new WeakReference<>(activity);
        return fetcher;
    }

    /**
     * The first read skips the lock; the second read under the class lock stops two threads from
     * each creating an instance. The context only matters on the first creation and is ignored
     * afterwards.
     */
    public static AdCellFetcher getOrCreateInstance(Context context) {
        AdCellFetcher fetcher = instance;
        if (fetcher == null) {
            synchronized (AdCellFetcher.class) {
                fetcher = instance;
                if (fetcher == null) {
                    instance = fetcher = new AdCellFetcher(context);
                }
            }
        }
        return fetcher;
    }

    /**
     * Global upper bound from Utils.getMaxAdCells, applied on top of every per-source limit.
     */
    private final int maxCells;
    public final List<AdListener> listeners = new ArrayList<>();

    @NonNull
    final Context appContext;
    /**
     * Set when a cell load starts and cleared in every cell load callback and on the null-request
     * path; while it is set, other loadCell calls return at once and their request is dropped, not
     * queued.
     */
    AtomicBoolean cellLoading = new AtomicBoolean();
    AtomicBoolean scrollLoading = new AtomicBoolean();

    /**
     * Per-source cell cap; a missing, zero or negative entry counts as 1.
     */
    public Map<AdSource, Integer> maxPerSource = new HashMap<>();

    private Map<AdSource, List<AdCellHolder>> cellHolders = new HashMap<>();
    private Map<AdSource, AdScrollHolder> scrollHolders = new HashMap<>();
    /**
     * Failure counts per source; any successful load clears the whole map, not only the succeeding
     * source.
     */
    private Map<AdSource, Integer> loadFailures = new HashMap<>();
    /**
     * Set only when a failure is counted; obtainCell and obtainScrollAd use it as a 5-second retry
     * backoff shared by all sources.
     */
    private long lastLoadTime;

    WeakReference<Activity> activityRef = new WeakReference<>(null);

    /**
     * Stores the application context so the long-lived singleton holds no activity.
     */
    private AdCellFetcher(Context context) {
        this.appContext = context.getApplicationContext();
        this.maxCells = Utils.getMaxAdCells(context);
        AdHelper.noop();
    }

    /**
     * Writes the current time in epoch milliseconds under the key "prerotate_time".
     */
    public static void putPrerotateTime(Bundle bundle) {
        bundle.putLong("prerotate_time", System.currentTimeMillis());
    }

    /**
     * For example, with maxCells 3 and maxPerSource 5 the limit is 3; with no entry for the source
     * it is min(3, 1) = 1.
     */
    private int getCellLimit(AdSource source) {
        Integer max = maxPerSource.get(source);
        return Math.min(maxCells, (max == null || max <= 0) ? 1 : max);
    }

    /**
     * Creates and stores an empty list the first time a source is seen, so callers never get null.
     */
    @NonNull
    final List<AdCellHolder> getHolders(AdSource source) {
        List<AdCellHolder> list = cellHolders.get(source);
        if (list == null) {
            cellHolders.put(source, list = new ArrayList<>());
        }
        return list;
    }

    /**
     * Reading also inserts 0 for a source not seen before, so this lookup writes to loadFailures.
     */
    private int getFailCount(AdSource source) {
        Integer failures = loadFailures.get(source);
        if (failures == null) {
            loadFailures.put(source, failures = 0);
        }
        return failures;
    }

    final void incrementFailCount(AdSource source) {
        loadFailures.put(source, getFailCount(source) + 1);
        lastLoadTime = System.currentTimeMillis();
    }

    public final void clearFailCounts() {
        loadFailures.clear();
    }

    /**
     * The list index is taken modulo the cell limit, so ads repeat down the list. With a limit of
     * 3, dataIdx 7 maps to slot 1. The method returns null while that slot has not been loaded
     * yet.
     */
    public final synchronized AdCellHolder obtainCell(AdSource source, View view, int pos, int dataIdx) {
        AdCellHolder holder = null;
        List<AdCellHolder> holders = getHolders(source);
        int adIdx = dataIdx % getCellLimit(source);
        if (holders.size() > adIdx) {
            holder = holders.get(adIdx);
        }

        // Stops a holder whose view sits at the current position from being moved into a different
        // cell.
        if (holder != null && pos != currentPosition
                && holder.adPosition == currentPosition) {
            holder = null; // ignore a holder already bound at the current position
        }

        // On a hit, fillCells tops up the remaining slots, but only while the source has no
        // failures. On a miss, a load starts if the source is below its limit and either has no
        // failures or its last failure is more than 5000 ms old.
        if (holder != null) {
            fillCells(source);
        } else if (getHolders(source).size() < getCellLimit(source)
                && (!hasLoadFailures(source) || (System.currentTimeMillis() - lastLoadTime) > 5000)) {
            loadCell(source, null);
        }

        new StringBuilder("Ad: ").append(source).append(" getAd for: ")
                .append(Integer.toHexString(view.hashCode()))
                .append("; result:").append(holder != null ? Integer.toHexString(holder.hashCode()) : "null")
                .append("; listIdx=").append(dataIdx)
                .append("; fetchedAdIdx=").append(adIdx);
        return holder;
    }

    /**
     * A null holder means the loaded ad becomes a new holder; a non-null holder means its ad is
     * swapped in place and rebound.
     */
    private synchronized void loadCell(final AdSource source, final AdCellHolder holder) {
        final Context context = this.appContext;
        final String logPrefix = "Ad: " + (holder != null ? "(RELOAD) " : "") + source + " ";
        if (this.cellLoading.getAndSet(true)) {
            new StringBuilder().append(logPrefix).append("Skip loading, already runs");
            return;
        }

        AnalyticsEvent.trackAdRequestSend(context, source.adsId);

        // Only the provider "admob" uses AdLoader; every other provider value takes the
        // com.facebook.ads NativeAd path.
        if ("admob".equals(source.adsProvider)) {
            final PublisherAdRequest adRequest = AdHelper.createPublisherAdRequest(context);
            // A missing request counts as a failure, so obtainCell waits 5 s before retrying;
            // listeners are still told so the UI can react.
            if (adRequest == null) {
                new StringBuilder().append(logPrefix).append("adRequest is null");
                cellLoading.set(false);
                incrementFailCount(source);
                notifyListeners(source);
                return;
            }

            AdLoader adLoader = new AdLoader.Builder(context, source.adsId)
                    .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                        @Override
                        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                            new StringBuilder().append(logPrefix).append("on Unified AdFetched");
                            AnalyticsEvent.trackAdRequestDone(context, source.adsId, 1, "", null);

                            final AdMobUnifiedNativeAd ad = new AdMobUnifiedNativeAd(unifiedNativeAd);
                            if (holder == null) {
                                AdCellHolder uiHolder = new AdCellHolder(ad);
                                getHolders(source).add(uiHolder);
                            } else {
                                holder.replaceAd(ad);

                            }

                            // The flag must be cleared before fillCells, because fillCells calls
                            // loadCell, and loadCell would skip the top-up while the flag is still
                            // set.
                            cellLoading.set(false);
                            clearFailCounts();
                            fillCells(source);

                            notifyListeners(source);

                            // After a reload, this continues with the next expired holder; earlier
                            // refreshExpired attempts were dropped because only one load may run
                            // at a time.
                            if (holder != null)
                                refreshExpired();
                        }
                    })
                    .withAdListener(new com.google.android.gms.ads.AdListener() {

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            new StringBuilder().append(logPrefix)
                                    .append("onAdFailedToLoad ").append(errorCode);

                            AnalyticsEvent.trackAdRequestDone(context, source.adsId,
                                    0, Integer.toString(errorCode), null);

                            // After the increment the count is at least 1, so fillCells starts no
                            // new load and listeners are notified.
                            cellLoading.set(false);
                            incrementFailCount(source);
                            fillCells(source);
                            if (hasLoadFailures(source)) {
                                notifyListeners(source);
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            // The live activity is used for click tracking when there is one;
                            // otherwise the application context is used with the five-argument
                            // overload.
                            Activity activity = activityRef.get();
                            if (!Utils.isActivityDead(activity)) {
                                AnalyticsEvent.trackAdsClick(activity, source.adsId, null);
                            } else {
                                AnalyticsEvent.trackAdsClick(context, "",
                                        source.adsId, null, null);
                            }
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .setAdChoicesPlacement(Utils.isRtl(context)
                                    ? NativeAdOptions.ADCHOICES_TOP_LEFT
                                    : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .setReturnUrlsForImageAssets(true)
                            .build())
                    .build();

            new StringBuilder().append(logPrefix).append("Load now");

            adLoader.loadAd(adRequest);
        } else {
            // Same bookkeeping as the admob branch, in the com.facebook.ads listener callbacks.
            final com.facebook.ads.NativeAd ad = new com.facebook.ads.NativeAd(context, source.adsId);
            ad.setAdListener(new com.facebook.ads.NativeAdListener() {

                @Override
                public void onMediaDownloaded(com.facebook.ads.Ad ignored) {
                }

                @Override
                public void onError(com.facebook.ads.Ad ignored, AdError error) {
                    new StringBuilder().append(logPrefix).append("onAdFailedToLoad ").append(error);

                    // Analytics here use the placement id reported by the callback's ad object
                    // rather than source.adsId.
                    AnalyticsEvent.trackAdRequestDone(context, ignored.getPlacementId(),
                            0, Integer.toString(error.getErrorCode()), error.getErrorMessage());

                    cellLoading.set(false);
                    incrementFailCount(source);
                    fillCells(source);
                    if (hasLoadFailures(source)) {
                        notifyListeners(source);
                    }
                }

                @Override
                public void onAdLoaded(com.facebook.ads.Ad ignored) {
                    new StringBuilder().append(logPrefix).append("onAdFetched");
                    AnalyticsEvent.trackAdRequestDone(context, ignored.getPlacementId(), 1, "", null);

                    final FBNativeAd adFB = new FBNativeAd(ad);
                    if (holder == null) {
                        AdCellHolder uiHolder = new AdCellHolder(adFB);
                        getHolders(source).add(uiHolder);
                    } else {
                        holder.replaceAd(adFB);

                    }

                    cellLoading.set(false);
                    clearFailCounts();
                    fillCells(source);

                    notifyListeners(source);

                    if (holder != null)
                        refreshExpired();
                }

                @Override
                public void onAdClicked(com.facebook.ads.Ad ignored) {
                    Activity activity = activityRef.get();
                    if (!Utils.isActivityDead(activity)) {
                        AnalyticsEvent.trackAdsClick(activity, source.adsId, null);
                    } else {
                        AnalyticsEvent.trackAdsClick(context,
                                "", source.adsId, null, null);
                    }
                }

                @Override
                public void onLoggingImpression(com.facebook.ads.Ad ignored) {
                }
            });

            new StringBuilder().append(logPrefix).append("Load now");

            ad.loadAd();
        }
    }

    /**
     * Starts at most one load per call. Each success calls fillCells again, so slots fill one
     * after another until the limit is reached or a failure stops the chain. With a limit of 3,
     * three successes in a row fill slots 0, 1 and 2.
     */
    final synchronized void fillCells(AdSource source) {
        if (getHolders(source).size() < getCellLimit(source)
                && !hasLoadFailures(source)) {
            loadCell(source, null);
        }
    }

    /**
     * Goes through getFailCount, so it also records 0 for a source not seen before.
     */
    public final boolean hasLoadFailures(AdSource source) {
        return getFailCount(source) > 0;
    }

    /**
     * Posting to the main looper runs onAdsUpdated on the UI thread, whichever thread the ad
     * callback came from.
     */
    final void notifyListeners(final AdSource source) {
        final Context context = this.appContext;
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AdListener listener : listeners) {
                    listener.onAdsUpdated();
                }
            }
        });
    }

    /**
     * Age is measured from createdTime. A bound holder created 31 s ago gives 31000 ≥ 30000 and
     * reloads, while an unbound one waits 3600000 ms. Because cellLoading lets only one load
     * through, later expired holders are reached through the success callbacks calling this method
     * again.
     */
    public final void refreshExpired() {
        for (Map.Entry<AdSource, List<AdCellHolder>> entry : cellHolders.entrySet()) {
            ListIterator<AdCellHolder> iterator = entry.getValue().listIterator();
            while (iterator.hasNext()) {
                AdCellHolder holder = iterator.next();
                if (System.currentTimeMillis() - holder.createdTime >= (holder.bound ? 30000L : 3600000L)) {
                    loadCell(entry.getKey(), holder);
                }
            }
        }

        // Scroll holders use their inflated flag in the same way, and reload into a spare manager
        // with reload set to true.
        for (Map.Entry<AdSource, AdScrollHolder> entry : scrollHolders.entrySet()) {
            AdScrollHolder holder = entry.getValue();
            if (System.currentTimeMillis() - holder.createdTime >= (holder.inflated ? 30000L : 3600000L)) {
                loadScrollAd(holder, true);
            }
        }
    }

    /**
     * Keeps one scroll holder per source and returns it only once its adsManager has loaded.
     * Otherwise it creates the holder if absent, may start a load subject to the 5-second backoff,
     * and returns null.
     */
    public final synchronized AdScrollHolder obtainScrollAd(AdSource source, View view, int fromPosition) {
        AdScrollHolder holder = this.scrollHolders.get(source);

        final String logPrefix = "Ad scroll: " + source + " ";

        if (holder != null && holder.adsManager.isLoaded()) {
            if (fromPosition != currentPosition
                    && holder.adPosition == currentPosition) {
                holder = null; // ignore a holder already bound at the current position
            }
            new StringBuilder().append(logPrefix).append("get cached ")
                    .append(Integer.toHexString(view.hashCode()))
                    .append("; result:").append(holder != null ? Integer.toHexString(holder.hashCode()) : "null");
            return holder;
        }
        if (holder == null) {
            this.scrollHolders.put(source, holder = new AdScrollHolder(this.appContext, source));
        }

        new StringBuilder().append(logPrefix).append("get cached ")
                .append(Integer.toHexString(view.hashCode()))
                .append("; result: null");

        if (!hasLoadFailures(source)
                || (System.currentTimeMillis() - lastLoadTime) > 5000) {
            loadScrollAd(holder, false);
        }
        return null;
    }


    /**
     * A reload loads into a second manager, unusedAdsManager, so the current ads keep showing
     * until the new ones arrive; a first load uses the holder's own adsManager. The spare manager
     * requests 2 ads on narrow screens and 4 otherwise.
     */
    private synchronized void loadScrollAd(final AdScrollHolder holder, final boolean reload) {
        final Context context = this.appContext;
        final AdSource source = holder.adSettings;
        final String logPrefix = "Ad scroll: " + (reload ? "(RELOAD) " : "") + source + " ";
        if (scrollLoading.getAndSet(true)) {
            new StringBuilder().append(logPrefix).append("Skip loading, already runs");
            return;
        }

        AnalyticsEvent.trackAdRequestSend(context, source.adsId);

        final NativeAdsManager newAdsManager;
        if (reload) {
            if (holder.unusedAdsManager == null) {
                holder.unusedAdsManager = new NativeAdsManager(context, holder.adSettings.adsId,
                        Utils.isNarrowScreen(context) ? 2 : 4);
            }
            newAdsManager = holder.unusedAdsManager;
        } else {
            newAdsManager = holder.adsManager;
        }
        newAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                new StringBuilder().append(logPrefix).append("onAdFetched");
                AnalyticsEvent.trackAdRequestDone(context, source.adsId, 1, "", null);

                if (reload) {
                    // The swap happens only if the spare manager has loaded. The old manager is
                    // unregistered and destroyed after the view is detached. The view is then
                    // reattached to the same parent with the holder's stored inflater, layout flag
                    // and position.
                    if (holder.unusedAdsManager != null && holder.unusedAdsManager.isLoaded()) {
                        NativeAdsManager oldAdsManager = holder.adsManager;
                        holder.adsManager = holder.unusedAdsManager;
                        holder.unusedAdsManager = null;

                        // The parent is captured before adView is cleared, because afterwards the
                        // old container can no longer be found.
                        final ViewParent prevParent = holder.adView != null ? holder.adView.getParent() : null;
                        final ViewGroup parent = prevParent instanceof ViewGroup ? (ViewGroup) prevParent : null;

                        holder.adView = null;
                        holder.detachView();

                        AdScrollHolder.unregisterAds(oldAdsManager);
                        AdScrollHolder.destroyAds(oldAdsManager);

                        holder.createdTime = System.currentTimeMillis();

                        if (parent != null) {
                            try {
                                holder.attachView(holder.inflater, parent, holder.useListLayout, holder.adPosition);
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                        // Cleared after reattaching, so the one-hour lifetime applies until the
                        // holder is inflated again.
                        holder.inflated = false;
                    }
                }

                scrollLoading.set(false);
                clearFailCounts();

                notifyListeners(source);

                if (reload)
                    refreshExpired();
            }

            @Override
            public void onAdError(AdError adError) {
                new StringBuilder().append(logPrefix).append("onAdFailedToLoad").append(adError);

                AnalyticsEvent.trackAdRequestDone(context, source.adsId, 0,
                        Integer.toString(adError.getErrorCode()), adError.getErrorMessage());

                // After the increment hasLoadFailures holds, so listeners are notified and the
                // holder waits for the 5-second backoff in obtainScrollAd.
                scrollLoading.set(false);
                incrementFailCount(source);
                if (hasLoadFailures(source)) {
                    notifyListeners(source);
                } else {
                    loadScrollAd(holder, reload);
                }
            }
        });
        new StringBuilder().append(logPrefix).append("Load now");
        newAdsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * onAdsUpdated is called on the main thread, once for every listener in registration order,
     * each time notifyListeners runs.
     */
    public interface AdListener {
        void onAdsUpdated();

        Context getContext();
    }
}
