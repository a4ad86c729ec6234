/*
 * Chooses, creates, preloads and releases ads for three independent config-driven sequences:
 * processing, postprocessing and construct. Each sequence has its own position counter, fail-list
 * index and held ads. Settings are loaded and filtered by loadAdsSettings, and each settings
 * getter maps a counter, modulo its sequence length, to an entry looked up by id; "random" entries
 * are then resolved to one of their items. The preload methods reuse a held ad or build a new one
 * through createRectAd, falling back through an entry's fail list when the held ad failed and
 * advancing the sequence once that list is used up. The onAd* callbacks release finished ads and
 * advance a counter, while a new session or a changed config resets all of this state.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.util.Log;

import com.norvenia.photolab.ads.interstitial.AdMobInterstitialAd;
import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.rect.AdMobNativeRectAd;
import com.norvenia.photolab.ads.rect.DummyRectAd;
import com.norvenia.photolab.ads.rect.FbNativeRectAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.ads.rect.WebPlacementRectAd;
import com.norvenia.photolab.ads.rect.WebViewRectAd;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.NewSessionEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ModifiableInt;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdPreloadManager implements IAdPreloadManager {

    public static final String TAG = Utils.getShortTag(AdPreloadManager.class);

    /**
     * The processing sequence uses interstitialAd with its fallback afterInterstitialRectAd for
     * interstitial entries, and processingRectAd for native ones. postprocessingRectAd and
     * constructRectAd serve the other two sequences.
     */
    InterstitialAd interstitialAd;
    RectAd afterInterstitialRectAd;
    RectAd processingRectAd;
    RectAd postprocessingRectAd;
    RectAd constructRectAd;
    /**
     * Filtered copy built by loadAdsSettings, or null when the config has no items or no sequence;
     * every lookup and position getter treats null as "no ad".
     */
    private Settings.Ads adsSettings;

    /**
     * Sequence counters only grow, except in resetState, and positions are taken modulo the
     * sequence length. Each fail index is -1 while the primary entry is in use and otherwise
     * points into that entry's fail list. They are ModifiableInt so that createRectAd and
     * createDummyRectAd can move them in place.
     */
    int processingIndex = 0;
    final ModifiableInt interstitialFailIndex = new ModifiableInt(-1);
    final ModifiableInt rectFailIndex = new ModifiableInt(-1);
    int postprocessingIndex = 0;
    final ModifiableInt postprocessingAdFailIndex = new ModifiableInt(-1);
    int constructIndex = 0;
    final ModifiableInt constructAdFailIndex = new ModifiableInt(-1);

    final Context context;


    /**
     * Keeps the application context so this long-lived object holds no shorter-lived one. It then
     * registers for the EventBus handlers below and loads the settings, so the getters work
     * straight away.
     */
    @Deprecated
    public AdPreloadManager(Context context) {
        this.context = context.getApplicationContext();
        EventBus.getDefault().register(this);
        loadAdsSettings();
    }


    /**
     * Removes non existing ids from the array
     *
     * @param items - items to filter
     * @return the ids which exist in the settings
     */
    private static int[] filterExistingIds(ArrayList<Settings.Ads.AdSettings> array, final int[] items) {
        // Null or empty input gives null, the same result as a list in which no id is known.
        if (Utils.isIntArrayEmpty(items)) {
            return null;
        }

        final int[] exist = new int[items.length];
        int index = 0;
        // Keeps the input order and any repeated ids, matching each item by a linear scan of the
        // array. Example: items {3,7,9} with known ids {3,9} fills exist with {3,9,0} and leaves
        // index at 2.
        for (int item : items) {
            for (Settings.Ads.AdSettings existSettings : array) {
                if (item == existSettings.id) {
                    exist[index++] = item;
                    break;
                }
            }
        }

        // When every id was found, the input array itself is returned rather than a copy; when
        // none was, the result is null. The example above returns Arrays.copyOf(exist, 2), which
        // is {3,9}.
        if (index == items.length) {
            return items;
        } else if (index == 0) {
            return null;
        }

        return Arrays.copyOf(exist, index);
    }


    /**
     * Gives -1 when there are no settings or the processing sequence is empty; otherwise the
     * counter wraps around the sequence. For example, a counter of 4 over a three-entry sequence
     * gives position 1. The two methods below follow the same rule.
     */
    private int getProcessingPosition() {
        return adsSettings == null || adsSettings.sequence == null
                || Utils.isIntArrayEmpty(adsSettings.sequence.processing)
                ? -1 : processingIndex % adsSettings.sequence.processing.length;
    }

    private int getPostprocessingPosition() {
        return adsSettings == null || adsSettings.sequence == null
                || Utils.isIntArrayEmpty(adsSettings.sequence.postprocessing)
                ? -1 : postprocessingIndex % adsSettings.sequence.postprocessing.length;
    }

    private int getConstructPosition() {
        return adsSettings == null || adsSettings.sequence == null
                || Utils.isIntArrayEmpty(adsSettings.sequence.constructProcessing)
                ? -1 : constructIndex % adsSettings.sequence.constructProcessing.length;
    }

    /**
     * These three return the raw sequence counters rather than settings ids: processing here, then
     * postprocessing, then construct.
     */
    @Override
    public final Integer getInterstitialId() {
        return processingIndex;
    }

    @Override
    public final Integer getRectAdId() {
        return postprocessingIndex;
    }

    @Override
    public final Integer getNativeAdId() {
        return constructIndex;
    }

    /**
     * NONE when no processing entry is configured. INTERSTITIAL for an interstitial entry, or for
     * a random entry whose id the held interstitial's ChildAdSettings reports from getLastId().
     * Every other case, native entries included, is BANNER.
     */
    @Override
    public final AdType getAdType() {
        Settings.Ads.AdSettings settings = getProcessingSettings();
        if (settings == null) {
            return AdType.NONE;
        }

        if ("interstitial".equals(settings.type) ||
                ("random".equals(settings.type) && interstitialAd != null &&
                        (interstitialAd.settings instanceof ChildAdSettings) &&
                        ((ChildAdSettings) interstitialAd.settings).getLastId() == settings.id)) {
            return AdType.INTERSTITIAL;
        }

        return AdType.BANNER;
    }

    /**
     * Runs on the main thread. Reloading, and with it the reset of all ads and counters, happens
     * only when the loaded config actually changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingEndEvent event) {
        new StringBuilder("handle(ConfigLoadingEndEvent) configChanged=").append(event.configChanged);
        if (!event.configChanged) {
            return;
        }

        loadAdsSettings();
    }

    /**
     * A new session starts every sequence from its first position and releases all held ads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(NewSessionEvent event) {
        resetState();
    }


    /**
     * The interstitial counts as ready only when one is held and both isKillAllowed() and
     * wasShown() report true; getInterstitialAd relies on this check.
     */
    @Override
    public final boolean isReady() {
        return interstitialAd != null && interstitialAd.isKillAllowed() && interstitialAd.wasShown();
    }


    /**
     * These three resolve the current position of a sequence to its settings by id. They return
     * null when the sequence is empty or the id is no longer present, and may return a random
     * entry that callers resolve further.
     */
    Settings.Ads.AdSettings getProcessingSettings() {
        final int position = getProcessingPosition();
        return position < 0 ? null : findSettingsById(adsSettings.sequence.processing[position]);
    }

    Settings.Ads.AdSettings getPostprocessingSettings() {
        final int position = getPostprocessingPosition();
        return position < 0 ? null : findSettingsById(adsSettings.sequence.postprocessing[position]);
    }

    Settings.Ads.AdSettings getConstructSettings() {
        final int position = getConstructPosition();
        return position < 0 ? null : findSettingsById(adsSettings.sequence.constructProcessing[position]);
    }

    /**
     * Returns the held interstitial only when isReady() passes, logging at ERROR level when the
     * result is null and at DEBUG level otherwise.
     */
    @Override
    public final InterstitialAd getInterstitialAd() {
        final InterstitialAd ad = isReady() ? interstitialAd : null;
        Log.println(ad == null ? Log.ERROR : Log.DEBUG, TAG,
                "getProcessingInterstitialAd() "
                        + (ad == null ? "return null" : "id = " + ad.settings.id));
        return ad;
    }


    /**
     * Plain id comparison; matchesSettings adds the checks for wrapped settings.
     */
    static boolean isSameAd(Ad ad, Settings.Ads.AdSettings adSettings) {
        return ad.settings.id == adSettings.id;
    }

    /**
     * Tells whether an ad already stands for the given entry. It matches on equal ids, or when the
     * ad's ChildAdSettings reports the entry's id from getLastId() or from ids[0]. Beyond fail
     * slot 0 (failIndex above 0), it also accepts an ad whose id equals the entry at failIndex in
     * the fail list of the settings named by getLastId().
     */
    boolean matchesSettings(Ad ad, ModifiableInt failIndex, Settings.Ads.AdSettings adSettings) {
        if (isSameAd(ad, adSettings)) {
            return true;
        }

        //check if it is a failAd
        if (ad.settings instanceof ChildAdSettings) {
            ChildAdSettings childAd = (ChildAdSettings) ad.settings;
            int lastId = childAd.getLastId();
            if (lastId == adSettings.id || childAd.ids[0] == adSettings.id) {
                return true;
            }

            if (failIndex.value > 0) {
                Settings.Ads.AdSettings lastAd = findSettingsById(lastId);
                if (lastAd != null) {
                    if (Utils.isValidIndex(lastAd.fail, failIndex.value) && (ad.settings.id == lastAd.fail[failIndex.value])) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Keeps the held ad only if it passed isKillAllowed() and wasShown(). Otherwise it replaces
     * the field with a dummy taken from the processing entry's fail list, which also moves
     * interstitialFailIndex. When no dummy qualifies, it stores and returns null.
     */
    @Override
    public final RectAd getProcessingAfterInterstitialRectAd() {
        RectAd ad = afterInterstitialRectAd != null && afterInterstitialRectAd.isKillAllowed()
                && afterInterstitialRectAd.wasShown() ? afterInterstitialRectAd : null;
        if (ad == null) {
            ad = createDummyRectAd(getProcessingSettings(), interstitialFailIndex, processingIndex);
            afterInterstitialRectAd = ad;
            if (ad == null) {
                Log.e(TAG, "getProcessingAfterInterstitialRectAd() return null");
            } else {
                new StringBuilder("getProcessingAfterInterstitialRectAd() return dummy id = ").append(ad.settings.id);
            }
        } else {
            new StringBuilder("getProcessingAfterInterstitialRectAd() id = ").append(ad.settings.id);
        }
        return ad;
    }

    /**
     * Same rule as getProcessingAfterInterstitialRectAd(), for the processing rect ad and
     * rectFailIndex.
     */
    @Override
    public final RectAd getProcessingRectAd() {
        RectAd ad = processingRectAd != null && processingRectAd.isKillAllowed()
                && processingRectAd.wasShown() ? processingRectAd : null;
        if (ad == null) {
            // Each call that finds no usable ad moves rectFailIndex forward through
            // createDummyRectAd, so repeated calls cycle through the dummy fail entries.
            ad = createDummyRectAd(getProcessingSettings(), rectFailIndex, processingIndex);
            processingRectAd = ad;
            if (ad == null) {
                Log.e(TAG, "getProcessingRectAd() return null");
            } else {
                new StringBuilder("getProcessingRectAd() return dummy id = ").append(ad.settings.id);
            }
        } else {
            new StringBuilder("getProcessingRectAd() id = ").append(ad.settings.id);
        }
        return ad;
    }

    /**
     * Same rule for the postprocessing slot: the dummy comes from the current postprocessing
     * entry's fail list and receives postprocessingIndex as its position.
     */
    @Override
    public final RectAd getPostprocessingRectAd() {
        RectAd ad = postprocessingRectAd != null && postprocessingRectAd.isKillAllowed()
                && postprocessingRectAd.wasShown() ? postprocessingRectAd : null;
        if (ad == null) {
            ad = createDummyRectAd(getPostprocessingSettings(), postprocessingAdFailIndex, postprocessingIndex);
            postprocessingRectAd = ad;
            if (ad == null) {
                Log.e(TAG, "getPostprocessingRectAd() return null");
            } else {
                new StringBuilder("getPostprocessingRectAd() return dummy id = ").append(ad.settings.id);
            }
        } else {
            new StringBuilder("getPostprocessingRectAd() id = ").append(ad.settings.id);
        }
        return ad;
    }

    /**
     * Same rule for the construct slot, using constructAdFailIndex and constructIndex.
     */
    @Override
    public final RectAd getConstructRectAd() {
        RectAd ad = constructRectAd != null && constructRectAd.isKillAllowed()
                && constructRectAd.wasShown() ? constructRectAd : null;
        if (ad == null) {
            ad = createDummyRectAd(getConstructSettings(), constructAdFailIndex, constructIndex);
            constructRectAd = ad;
            if (ad == null) {
                Log.e(TAG, "getConstructRectAd() return null");
            } else {
                new StringBuilder("getConstructRectAd() return dummy id = ").append(ad.settings.id);
            }
        } else {
            new StringBuilder("getConstructRectAd() id = ").append(ad.settings.id);
        }
        return ad;
    }


    /**
     * Preloads the ad for the current processing position, starting at most one ad per call.
     * Native entries go through preloadRectAd with the processing provider. Interstitial entries
     * load an AdMob interstitial and prepare its fallback rect ad.
     */
    @Override
    public final void preloadAll() {

        // The loop repeats only after skipping a failed interstitial position. That branch clears
        // both interstitial ads, so the next pass cannot take it again and the loop runs at most
        // twice.
        while (true) {
            Settings.Ads.AdSettings adSettings = getProcessingSettings();
            if (adSettings == null) {
                return;
            }

            // A random entry first resolves to whatever held ad already stands for it, so a held
            // ad is reused instead of picking a new item on each call. Only when no held ad
            // matches is an item picked at random.
            if (AdSettingsWrapper.isRandom(adSettings)) {
                AdType adType = getAdType();
                if (adType == AdType.INTERSTITIAL) {
                    adSettings = interstitialAd.settings;
                } else if (adType == AdType.BANNER && processingRectAd != null
                        && matchesSettings(processingRectAd, rectFailIndex, adSettings)) {
                    adSettings = processingRectAd.settings;
                } else {
                    adSettings = pickRandomSettings(adSettings);
                    if (adSettings == null) {
                        return;
                    }
                }
            }


            if (Utils.isTextEmpty(adSettings.type)) {
                Log.e(TAG, "The processing ad type is not set, id = " + adSettings.id);
                return;
            }

            switch (adSettings.type) {
                case "native":
                    processingRectAd = preloadRectAd(
                            "processing rect ad",
                            processingRectAd, rectFailIndex, "processing",
                            new AdPreloadManager$1(this));
                    return;
                case "interstitial":

                    if (Utils.isTextEmpty(adSettings.provider)) {
                        Log.e(TAG, "The processing ad provider is not set, id = " + adSettings.id);
                        return;
                    }

                    // Skips this position in two cases: the interstitial for this entry failed and
                    // the entry has no fail list, or the fallback rect ad failed and no fail entry
                    // follows interstitialFailIndex. Because && binds tighter than ||, these are
                    // separate conditions. onAdClosed advances processingIndex before the ads are
                    // dropped.
                    if (interstitialAd != null && interstitialAd.failed
                            && isSameAd(interstitialAd, adSettings)
                            && Utils.isIntArrayEmpty(adSettings.fail)
                            || afterInterstitialRectAd != null && afterInterstitialRectAd.failed
                            && !Utils.isValidIndex(adSettings.fail, interstitialFailIndex.value + 1)) {
                        new StringBuilder("Increase processing ad index because the current interstitial ad (id=")
                                .append(adSettings.id).append(") loading failed (include fail list=")
                                .append(Arrays.toString(adSettings.fail)).append(")");
                        onAdClosed();
                        interstitialAd = null;
                        afterInterstitialRectAd = null;
                        interstitialFailIndex.value = -1;
                        continue;
                    }

                    InterstitialAd currentAd = interstitialAd;
                    // The raw counter, not the wrapped position used in the tag, is passed to the
                    // new ad as its position.
                    int position = processingIndex;
                    String tag = "processing interstitial ad(position=" + getProcessingPosition()
                            + ", id=" + adSettings.id + ", provider=" + adSettings.provider + ")";
                    InterstitialAd ad = null;
                    if (currentAd != null) {
                        // A held interstitial with the same id is kept while isKillAllowed()
                        // holds, and only its fallback rect ad is refreshed.
                        if (isSameAd(currentAd, adSettings) && currentAd.isKillAllowed()) {
                            new StringBuilder().append(tag).append(" is already initialized");
                            interstitialAd = currentAd;
                            afterInterstitialRectAd = createRectAd(adSettings,
                                    "after interstitial processing rect ad", afterInterstitialRectAd,
                                    interstitialFailIndex, false, "processing", processingIndex);
                            return;
                        }
                        //need to reinitialize the ad
                        if (currentAd.killScheduled || !currentAd.wasKilled()) {
                            currentAd.release();
                        }
                    }

                    // Only the admob provider yields an interstitial. Any other value leaves
                    // interstitialAd null but still prepares the fallback rect ad.
                    if (Utils.isTextEmpty(adSettings.provider)) {
                        Log.e(TAG, tag + " provider is not set");
                    } else if (!"admob".equals(adSettings.provider)) {
                        Log.e(TAG, tag + " undefined provider");
                    } else {
                        ad = new AdMobInterstitialAd(context, adSettings, "processing", position);
                        new StringBuilder().append(tag).append(" start loading");
                        ad.load();
                    }

                    interstitialAd = ad;
                    // With debug false and an interstitial entry, createRectAd never builds the
                    // entry itself as a rect ad, so any new fallback comes from the interstitial's
                    // fail list.
                    afterInterstitialRectAd = createRectAd(adSettings,
                            "after interstitial processing rect ad", afterInterstitialRectAd,
                            interstitialFailIndex, false, "processing", processingIndex);
                    return;
                default:
                    Log.e(TAG, "Undefined processing ad type: " + adSettings.type);
                    return;
            }
        } // while
    }

    /**
     * Preloads the rect ad for the current postprocessing position. Its provider ends a position
     * through onAdLoaded when a failed ad has used up its fail list.
     */
    @Override
    public final void preloadInterstitial() {
        // preload the next position ad
        postprocessingRectAd = preloadRectAd(
                "postprocessing rect ad",
                postprocessingRectAd,
                postprocessingAdFailIndex, "postprocessing",
                new AdPreloadManager$2(this));
    }

    /**
     * Preloads the rect ad for the current construct position, ending a position through
     * onAdFailed when a failed ad has used up its fail list. The ad is created with the
     * postprocessing placement.
     */
    @Override
    public final void preloadRect() {
        constructRectAd = preloadRectAd(
                "construct rect ad",
                constructRectAd,
                constructAdFailIndex, "postprocessing",
                new AdPreloadManager$3(this));
    }

    /**
     * Shared rect-ad preload for any sequence: the provider supplies the current entry, the raw
     * counter and the way to move to the next position. Only native entries are accepted. Returns
     * the ad to hold, which may be the given ad, a new one, or null.
     */
    private RectAd preloadRectAd(String text, RectAd rectAd,
                                 ModifiableInt failIndex, String placement, AdPreloadManager.PreloadProvider provider) {

        RectAd currentAd = rectAd;

        while (true) {
            Settings.Ads.AdSettings adSettings = provider.getSettings();
            if (adSettings == null) {
                new StringBuilder("No ").append(text).append(" is specified");
                return null;
            }

            // A held ad that matches the random entry keeps its own settings; otherwise a new item
            // is picked.
            if (AdSettingsWrapper.isRandom(adSettings)) {
                //reuse the existing ad
                if (currentAd != null && matchesSettings(currentAd, failIndex, adSettings)) {
                    adSettings = currentAd.settings;
                } else {
                    adSettings = pickRandomSettings(adSettings);
                    if (adSettings == null) {
                        return null;
                    }
                }
            }

            if (Utils.isTextEmpty(adSettings.type)) {
                Log.e(TAG, "The " + text + " type is not set, id = " + adSettings.id);
                return null;
            }

            if (!"native".equals(adSettings.type)) {
                Log.e(TAG, "Undefined " + text + " type: " + adSettings.type);
                return null;
            }

            // check if the failed ad in the fail list and the fail list was ended
            if (currentAd == null || !currentAd.failed
                    || !matchesSettings(currentAd, failIndex, adSettings)
                    || Utils.isValidIndex(adSettings.fail, failIndex.value + 1)) {
                return createRectAd(adSettings, text,
                        (currentAd == null || !currentAd.wasKilled()) ? currentAd : null,
                        failIndex, false, placement, provider.getIndex());
            }

            new StringBuilder("Increase processing ad index because the current ").append(text).append(" (id=")
                    .append(adSettings.id).append(") loading failed (include fail list=")
                    .append(Arrays.toString(adSettings.fail)).append(")");
            // move to the next ad
            provider.advance();
            failIndex.value = -1;
            currentAd = null;
        }
    }

    /**
     * Looks for a dummy-provider fallback in the entry's fail list, starting just after the
     * current fail index. The start wraps to 0 when that index passes the end or was -1; for
     * example, three fail entries at index 2 give 3, which resets to 0. The scan then moves
     * forward without wrapping and returns null when nothing qualifies. That leaves the index at
     * fail.length, so the next call restarts at 0.
     */
    private RectAd createDummyRectAd(Settings.Ads.AdSettings adSettings, ModifiableInt failIndex, int position) {
        if (adSettings == null || Utils.isIntArrayEmpty(adSettings.fail)) {
            return null;
        }

        if (failIndex.value == -1 || ++failIndex.value >= adSettings.fail.length) {
            failIndex.value = 0;
        }

        do {
            Settings.Ads.AdSettings subAd = findSettingsById(adSettings.fail[failIndex.value]);
            if (subAd == null) {
                // In a do-while loop, continue jumps to the condition, so the index still advances
                // past a missing entry.
                continue;
            }

            boolean dummy;

            switch (subAd.type) {
                case "native":
                    dummy = "dummy".equals(subAd.provider);
                    break;
                // A random fail entry qualifies only when each of its items resolves to a
                // dummy-provider entry; one of those items is then picked.
                case "random":
                    // only dummies ads are supported in the random list of fail list
                    dummy = true;
                    for (int id : subAd.items) {
                        Settings.Ads.AdSettings randomSettings = findSettingsById(id);
                        if (randomSettings == null || !"dummy".equals(randomSettings.provider)) {
                            dummy = false;
                            break;
                        }
                    }

                    subAd = dummy ? pickRandomSettings(subAd) : null;
                    break;
                default:
                    dummy = false;
                    break;
            }
            if (!dummy) {
                continue;
            }

            // The chosen index stays in failIndex, so the next call starts after this entry.
            RectAd rectAd = new DummyRectAd(context, subAd, position);
            rectAd.load();
            return rectAd;

        } while (++failIndex.value < adSettings.fail.length);

        return null;
    }

    /**
     * Returns the rect ad to hold for an entry. That is the given ad when it still qualifies;
     * otherwise a newly created, loading ad for the entry itself or for the next usable fail-list
     * entry. When the fail list runs out, the given ad is returned. failIndex is moved in place to
     * the entry that was used.
     */
    RectAd createRectAd(Settings.Ads.AdSettings adSettings,
                        String tag, RectAd currentAd, ModifiableInt failIndex, boolean debug,
                        final String placement, final int position) {

        if (currentAd != null) {
            new StringBuilder("preloadRectAd currentAd != null: isValid=").append(currentAd.isKillAllowed())
                    .append(", isAdFromSettings=").append(matchesSettings(currentAd, failIndex, adSettings));
            // we don't have to instantiate new instance - reuse the existing
            if (currentAd.isKillAllowed() && matchesSettings(currentAd, failIndex, adSettings)) {
                new StringBuilder().append(tag).append(" is already initialized");
                return currentAd;
            }

            if (currentAd.killScheduled || !currentAd.wasKilled()) {
                currentAd.release();
            }
        }

        int attempt = 0;
        while (true) {
            attempt++;
            Settings.Ads.AdSettings candidateSettings;
            int failAdId;
            String adTag;
            // The primary entry is used only outside debug mode, before any fallback was taken,
            // when the held ad does not already have that id, and for non-interstitial entries.
            if (!debug && failIndex.value == -1
                    && (currentAd == null || !isSameAd(currentAd, adSettings))
                    && !"interstitial".equals(adSettings.type)) {
                adTag = tag + "(id=" + adSettings.id + ", type=" + adSettings.type + ")";
                candidateSettings = adSettings;
                failAdId = -1;
            } else {
                // Otherwise the loop moves to the next fail entry, and running off the end on the
                // first attempt restarts from -1. For an interstitial entry, or when the held ad
                // has the primary id, this wraps to fail entry 0. Example: with fail {5,6} at
                // index 1, the index goes to 2 and resets, and the next attempt picks 5.
                if (!Utils.isValidIndex(adSettings.fail, ++failIndex.value)) {

                    // on the first attempt start again from the primary ad
                    if (!debug && attempt == 1) {
                        failIndex.value = -1;
                        continue;
                    }

                    new StringBuilder().append(tag).append("(id=").append(adSettings.id)
                            .append(", type=").append(adSettings.type)
                            .append(", failIndex=").append(failIndex.value)
                            .append(", failList=").append(Arrays.toString(adSettings.fail))
                            .append(") the fail list ended");
                    // Running off the end a second time hands back the previous ad as the result.
                    return currentAd; // end of the fail list
                }

                failAdId = adSettings.fail[failIndex.value];
                Settings.Ads.AdSettings failSettings = findSettingsById(failAdId);
                // An id that is not in the settings is skipped; the index has already advanced, so
                // the loop continues with the next fail entry.
                if (failSettings == null) {
                    Log.e(TAG, tag + "(parentId=" + adSettings.id
                            + ", parentType=" + adSettings.type
                            + ", failIndex=" + failIndex.value
                            + ", failAdId=" + failAdId + ") ad not found");
                    continue;
                }

                // Fail entries are wrapped in ChildAdSettings together with the parent;
                // matchesSettings later reads these wrappers through getLastId() and ids.
                candidateSettings = new ChildAdSettings(failSettings, adSettings, false);
                adTag = tag + "(parentId=" + adSettings.id
                        + ", parentType=" + adSettings.type
                        + ", failIndex=" + failIndex.value
                        + ", failAdId=" + failAdId
                        + ", failList=" + Arrays.toString(adSettings.fail) + ")";
            }

            Settings.Ads.AdSettings resolvedSettings;
            // A random candidate is resolved to one concrete item. When no item can be picked, the
            // loop runs again, which for a fail entry moves on to the next one.
            if (AdSettingsWrapper.isRandom(candidateSettings)) {
                resolvedSettings = pickRandomSettings(candidateSettings);
                if (resolvedSettings == null) {
                    continue;
                }

                adTag = tag + "(id=" + resolvedSettings.id
                        + ", type=" + resolvedSettings.type
                        + ((candidateSettings == adSettings)
                        ? ", randomParentId=" + adSettings.id
                        + ", randomList=" + Arrays.toString(adSettings.items)
                        : "(randomAdFailIndex=" + failIndex.value
                        + ", randomParentId=" + failAdId
                        + ", randomList=" + Arrays.toString(adSettings.items)
                        + ", parentId=" + adSettings.id
                        + ", parentType=" + adSettings.type
                        + ", parentFailList=" + Arrays.toString(adSettings.fail)) + ")";
            } else {
                resolvedSettings = candidateSettings;
            }

            // The resolved entry must be of native type and have a provider; anything else is
            // skipped the same way.
            if (Utils.isTextEmpty(resolvedSettings.type)) {
                Log.e(TAG, adTag + " type is not set");
                continue;
            }

            if (!"native".equals(resolvedSettings.type)) {
                Log.e(TAG, adTag + " unsupported rect ad type: " + resolvedSettings.type);
                continue;
            }

            if (Utils.isTextEmpty(resolvedSettings.provider)) {
                Log.e(TAG, adTag + " provider is not set");
                continue;
            }

            RectAd rectAd;

            // Each supported provider maps to its own ad class, and the dummy ad takes no
            // placement. An unknown provider is skipped like any other invalid entry.
            switch (resolvedSettings.provider) {
                case "admob":
                    rectAd = new AdMobNativeRectAd(context, resolvedSettings, placement, position);
                    break;
                case "webview":
                    rectAd = new WebViewRectAd(context, resolvedSettings, placement, position);
                    break;
                case "webplacement":
                    rectAd = new WebPlacementRectAd(context, resolvedSettings, placement, position);
                    break;
                case "dummy":
                    rectAd = new DummyRectAd(context, resolvedSettings, position);
                    break;
                case "facebook":
                    rectAd = new FbNativeRectAd(context, resolvedSettings, placement, position);
                    break;
                default:
                    Log.e(TAG, adTag + " undefined provider= " + resolvedSettings.provider);
                    continue;
            }

            new StringBuilder().append(adTag).append(" start loading, provider=").append(resolvedSettings.provider);
            // Loading starts before the ad is returned, so callers receive an ad that is already
            // loading.
            rectAd.load();
            return rectAd;
        }
    }


    /**
     * Picks one concrete item of a random entry, starting at a random index and stepping forward
     * with wrap-around past items that are missing or are themselves random. Example: for items
     * {4,8,2} starting at index 1 with 8 missing, it tries 2 and then 4. Returns null when every
     * item is unusable, the list is empty, or the entry is not random. The result wraps the pick
     * together with its parent.
     */
    private ChildAdSettings pickRandomSettings(Settings.Ads.AdSettings adSettings) {
        if (!AdSettingsWrapper.isRandom(adSettings)) {
            Log.e(TAG, "Input ad settings is not random: " + adSettings.type);
            return null;
        }

        if (Utils.isIntArrayEmpty(adSettings.items)) {
            new StringBuilder("Empty items list for random item with id = ").append(adSettings.id);
            return null;
        }

        int indexStart;
        // Math.random() is below 1, so the start index always falls within the items array.
        int index = indexStart = (int) (Math.random() * adSettings.items.length);
        Settings.Ads.AdSettings randomAdSettings;
        boolean invalid;
        do {
            int id = adSettings.items[index];
            randomAdSettings = findSettingsById(id);

            invalid = (randomAdSettings == null || AdSettingsWrapper.isRandom(randomAdSettings));
            Log.println(invalid ? Log.ERROR : Log.DEBUG, TAG,
                    (invalid ? "Selected broken" : "Selected") + " random ad"
                            + " (id=" + id
                            + ", pos=" + index
                            + ", parentId=" + adSettings.id
                            + ", list=" + Arrays.toString(adSettings.items) + ")");
            if (invalid) {
                // select next ad from list
                index = ++index < adSettings.items.length ? index : 0;
            }
        } while (invalid && index != indexStart);

        return invalid ? null : new ChildAdSettings(randomAdSettings, adSettings, true);
    }

    /**
     * Ends the current processing position: it resets the relevant fail indexes, releases or drops
     * the ads that served the position, and then advances processingIndex. When no processing
     * entry exists, both fail indexes are reset.
     */
    @Override
    public final void onAdClosed() {
        Settings.Ads.AdSettings processingAd = getProcessingSettings();
        // move to the next position and reset the fail index
        if (processingAd == null) {
            rectFailIndex.value = -1;
            interstitialFailIndex.value = -1;
        } else if ("interstitial".equals(processingAd.type)
                || (interstitialAd != null && matchesSettings(interstitialAd, interstitialFailIndex, processingAd))) {

            // Taken for interstitial entries, or whenever the held interstitial matches the entry,
            // including random entries. A scheduled kill releases and drops the ad. An ad that is
            // no longer kill-allowed is released unless already killed, then dropped. Otherwise
            // the ad is kept.
            interstitialFailIndex.value = -1;
            if (interstitialAd != null) {
                if (interstitialAd.killScheduled) {
                    interstitialAd.release();
                    interstitialAd = null;
                } else if (!interstitialAd.isKillAllowed()) {
                    if (!interstitialAd.wasKilled()) {
                        interstitialAd.release();
                    }
                    interstitialAd = null;
                }
            }

            // The fallback rect ad follows the same rule and is also dropped once it has been
            // killed.
            if (afterInterstitialRectAd != null) {
                if (afterInterstitialRectAd.killScheduled) {
                    afterInterstitialRectAd.release();
                    afterInterstitialRectAd = null;
                } else if (!afterInterstitialRectAd.isKillAllowed()) {
                    if (!afterInterstitialRectAd.wasKilled()) {
                        afterInterstitialRectAd.release();
                    }
                    afterInterstitialRectAd = null;
                } else if (afterInterstitialRectAd.wasKilled()) {
                    afterInterstitialRectAd = null;
                }
            }
        } else {
            // Native processing entries clean up only processingRectAd, using the same rule.
            rectFailIndex.value = -1;
            if (processingRectAd != null) {
                if (processingRectAd.killScheduled) {
                    processingRectAd.release();
                    processingRectAd = null;
                } else if (!processingRectAd.isKillAllowed()) {
                    if (!processingRectAd.wasKilled()) {
                        processingRectAd.release();
                    }
                    processingRectAd = null;
                } else if (processingRectAd.wasKilled()) {
                    processingRectAd = null;
                }
            }
        }
        // The counter advances only after cleanup, which relied on the settings of the position
        // being left.
        processingIndex++;
    }

    /**
     * Finishes the current postprocessing position. The held postprocessing rect ad is released or
     * dropped by the same rule as in onAdClosed, then the counter advances and the fail index
     * restarts at -1. preloadRectAd also reaches this through the postprocessing provider.
     */
    @Override
    public final void onAdLoaded() {
        if (postprocessingRectAd != null) {
            if (postprocessingRectAd.killScheduled) {
                postprocessingRectAd.release();
                postprocessingRectAd = null;
            } else if (!postprocessingRectAd.isKillAllowed()) {
                if (!postprocessingRectAd.wasKilled()) {
                    postprocessingRectAd.release();
                }
                postprocessingRectAd = null;
            } else if (postprocessingRectAd.wasKilled()) {
                postprocessingRectAd = null;
            }
        }


        // move to the next position and reset the fail index
        postprocessingIndex++;
        postprocessingAdFailIndex.value = -1;
    }

    /**
     * Same cleanup and advance for the construct sequence, also reached from preloadRectAd through
     * the construct provider.
     */
    @Override
    public final void onAdFailed() {
        if (constructRectAd != null) {
            if (constructRectAd.killScheduled) {
                constructRectAd.release();
                constructRectAd = null;
            } else if (!constructRectAd.isKillAllowed()) {
                if (!constructRectAd.wasKilled()) {
                    constructRectAd.release();
                }
                constructRectAd = null;
            } else if (constructRectAd.wasKilled()) {
                constructRectAd = null;
            }
        }


        // move to the next position and reset the fail index
        constructIndex++;
        constructAdFailIndex.value = -1;
    }

    static void onInvalidByDeadTime(Ad ad) {
        new StringBuilder("onInvalidByDeadTime(adId = ").append(ad.settings.id).append(")");
    }

    /**
     * Returns every sequence to position 0 with its fail indexes at -1. Each held ad is released
     * unless it was already killed with no kill pending, and all five references are dropped.
     * Called on a new session and after settings are loaded.
     */
    private void resetState() {
        processingIndex = 0;
        rectFailIndex.value = -1;
        interstitialFailIndex.value = -1;
        if (interstitialAd != null && (!interstitialAd.wasKilled() || interstitialAd.killScheduled)) {
            interstitialAd.release();
        }
        interstitialAd = null;
        if (afterInterstitialRectAd != null && (!afterInterstitialRectAd.wasKilled()
                || afterInterstitialRectAd.killScheduled)) {
            afterInterstitialRectAd.release();
        }
        afterInterstitialRectAd = null;
        if (processingRectAd != null && (!processingRectAd.wasKilled() || processingRectAd.killScheduled)) {
            processingRectAd.release();
        }
        processingRectAd = null;

        postprocessingIndex = 0;
        postprocessingAdFailIndex.value = -1;
        if (postprocessingRectAd != null && (!postprocessingRectAd.wasKilled() || postprocessingRectAd.killScheduled)) {
            postprocessingRectAd.release();
        }
        postprocessingRectAd = null;

        constructIndex = 0;
        constructAdFailIndex.value = -1;
        if (constructRectAd != null && (!constructRectAd.wasKilled() || constructRectAd.killScheduled)) {
            constructRectAd.release();
        }
        constructRectAd = null;
    }

    /**
     * Builds a filtered copy of the ads config, then resets all state. Entries with a missing or
     * unsupported type or provider, or with missing required fields, are dropped, and ids pointing
     * to dropped entries are pruned. When the config has no items or no sequence, the settings
     * become null and the state is left as it is.
     */
    private void loadAdsSettings() {
        Settings.Ads adsSettings = Settings.getAdsSettings(context);
        if (adsSettings == null || Utils.isArrayEmpty(adsSettings.items)
                || adsSettings.sequence == null) {
            this.adsSettings = null;
        } else {
            try {
                Settings.Ads updated;
                updated = new Settings.Ads();
                updated.sequence = new Settings.Ads.Sequence();

                // collect all valid items
                ArrayList<Settings.Ads.AdSettings> existingItems = new ArrayList<>(adsSettings.items.length);
                for (Settings.Ads.AdSettings adSettings1 : adsSettings.items) {
                    if (adSettings1 == null || Utils.isTextEmpty(adSettings1.type)) {
                        continue;
                    }

                    // Type and provider are lower-cased with Locale.US so that matching does not
                    // depend on the device locale; this also rewrites the fields of the loaded
                    // config objects.
                    adSettings1.type = adSettings1.type.toLowerCase(Locale.US);

                    // Required fields by type: native admob and facebook need a unit id, webview a
                    // url, dummy a url and an action, and webplacement nothing. Random entries
                    // need items, and interstitial entries need an admob provider and a unit id.
                    switch (adSettings1.type) {
                        case "native":
                            if (Utils.isTextEmpty(adSettings1.provider)) {
                                continue;
                            }
                            adSettings1.provider = adSettings1.provider.toLowerCase(Locale.US);
                            switch (adSettings1.provider) {
                                case "admob":
                                case "facebook":
                                    if (Utils.isTextEmpty(adSettings1.unitId)) {
                                        continue;
                                    }
                                    break;
                                case "webview":
                                    if (Utils.isTextEmpty(adSettings1.url)) {
                                        continue;
                                    }
                                    break;
                                case "webplacement":
                                    // nothing to check
                                    break;
                                case "dummy":
                                    if (Utils.isTextEmpty(adSettings1.url) || Utils.isTextEmpty(adSettings1.action)) {
                                        continue;
                                    }
                                    break;
                                default:
                                    continue;
                            }
                            break;
                        case "random":
                            if (Utils.isIntArrayEmpty(adSettings1.items)) {
                                continue;
                            }
                            break;
                        case "interstitial":
                            if (Utils.isTextEmpty(adSettings1.provider)
                                    || Utils.isTextEmpty(adSettings1.unitId)) {
                                continue;
                            }
                            adSettings1.provider = adSettings1.provider.toLowerCase(Locale.US);
                            switch (adSettings1.provider) {
                                case "admob":
                                    break;
                                default:
                                    continue;
                            }
                            break;
                        default:
                            // type which is not supported yet
                            continue;
                    }

                    // The accepted entry is copied through the AdSettings copy constructor before
                    // its lists are filtered below.
                    existingItems.add(new Settings.Ads.AdSettings(adSettings1));
                }

                // process the "fail" lists of each ad
                for (Iterator<Settings.Ads.AdSettings> iterator = existingItems.iterator(); iterator.hasNext(); ) {
                    Settings.Ads.AdSettings settings = iterator.next();
                    if ("random".equals(settings.type)) {
                        settings.items = Utils.removeDuplicates(filterExistingIds(existingItems, settings.items));
                        if (Utils.isIntArrayEmpty(settings.items)) {
                            iterator.remove();
                        }
                    } else {
                        settings.fail = Utils.removeDuplicates(filterExistingIds(existingItems, settings.fail));
                    }
                }

                // Sequences are filtered to known ids in their original order, keeping any
                // repeats. A sequence with no known id becomes null, which the position getters
                // treat as empty.
                if (!Utils.isIntArrayEmpty(adsSettings.sequence.processing)) {
                    updated.sequence.processing = filterExistingIds(existingItems, adsSettings.sequence.processing);
                }

                if (!Utils.isIntArrayEmpty(adsSettings.sequence.postprocessing)) {
                    updated.sequence.postprocessing = filterExistingIds(existingItems, adsSettings.sequence.postprocessing);
                }

                if (!Utils.isIntArrayEmpty(adsSettings.sequence.constructProcessing)) {
                    updated.sequence.constructProcessing = filterExistingIds(existingItems, adsSettings.sequence.constructProcessing);
                }

                updated.items = existingItems.toArray(new Settings.Ads.AdSettings[existingItems.size()]);

                this.adsSettings = updated;
            } catch (Throwable ex) {
                AnalyticsUtils.logException(ex, context);
                this.adsSettings = adsSettings;
            }

            // Positions and held ads refer to the previous config, so all state is reset.
            resetState();
        }
    }

    /**
     * Linear scan that returns the first entry with the given id, skipping null slots. Returns
     * null when settings are absent or no entry matches.
     */
    private Settings.Ads.AdSettings findSettingsById(int id) {

        if (adsSettings == null || Utils.isArrayEmpty(adsSettings.items)) {
            return null;
        }

        for (Settings.Ads.AdSettings settings : adsSettings.items) {
            if (settings != null && settings.id == id) {
                return settings;
            }

        }
        return null;
    }

    /**
     * Binds preloadRectAd to one sequence: getSettings gives its current entry, advance ends the
     * current position, and getIndex gives its raw counter.
     */
    interface PreloadProvider {

        Settings.Ads.AdSettings getSettings();

        void advance();

        int getIndex();

    }
}
