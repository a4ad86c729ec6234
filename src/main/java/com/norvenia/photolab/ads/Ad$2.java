package com.norvenia.photolab.ads;

import android.util.Log;

import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;

/**
 * Runs on the main thread after onFail. It finds the manager slot holding the failed ad and
 * reloads that slot only.
 */
class Ad$2 implements java.lang.Runnable {
    final Ad ad;

    Ad$2(Ad ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        IAdPreloadManager apm = AdHelper.getPreloadManager(ad.context);
        if (apm instanceof AdPreloadManager) {
            AdPreloadManager manager = (AdPreloadManager) apm;
            String message = "onFail(adId = " + ad.settings.id + ")";
            // Nothing is reloaded once the manager's context is no longer alive.
            if (Utils.isAlive(manager.context)) {
                // Replace the failed ad in the slot it occupied with a newly loaded one
                if (ad == manager.processingAd) {
                    // A failed processing ad is replaced only for interstitials, and other types
                    // leave the slot as it is.
                    if (manager.getAdType() == AdType.INTERSTITIAL) {
                        Settings.Ads.AdSettings settings = manager.getProcessingSettings();
                        if (settings != null && AdPreloadManager.needsReplace(manager.processingAd, settings)) {
                            // A child setting with fallbacks is retried with its own settings so
                            // the fallback chain goes on. Otherwise the slot's current settings
                            // are used.
                            manager.processingAd = manager.reloadAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasFallback ? ad.settings
                                    : settings, "after interstitial processing rect ad", manager.processingAd, manager.processingContainer, true,
                                    "processing", manager.processingIndex);
                        }
                        return;
                    }
                } else {
                    if (ad == manager.processingRectAd) {
                        Settings.Ads.AdSettings settings = manager.getProcessingSettings();
                        if (settings != null && manager.needsReload(manager.processingRectAd, manager.processingRectContainer, settings)) {
                            // In the processing rect slot, the ad's own settings are reused only
                            // when there is exactly one fallback.
                            manager.processingRectAd = manager.reloadAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasFallback
                                    && ((ChildAdSettings) ad.settings).fallbacks.length == 1 ? ad.settings : settings, "processing rect ad",
                                    manager.processingRectAd, manager.processingRectContainer, true, "processing", manager.processingIndex);
                        }
                        return;
                    }
                    if (ad == manager.postprocessingRectAd) {
                        Settings.Ads.AdSettings settings = manager.getPostprocessingSettings();
                        if (settings != null && manager.needsReload(manager.postprocessingRectAd, manager.postprocessingRectContainer, settings)) {
                            manager.postprocessingRectAd = manager.reloadAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasFallback ? ad.settings
                                    : settings, "postprocessing rect ad", manager.postprocessingRectAd, manager.postprocessingRectContainer, true,
                                    "postprocessing", manager.postprocessingIndex);
                        }
                        return;
                    }
                    if (ad == manager.constructRectAd) {
                        Settings.Ads.AdSettings settings = manager.getConstructSettings();
                        if (settings != null && manager.needsReload(manager.constructRectAd, manager.constructRectContainer, settings)) {
                            manager.constructRectAd = manager.reloadAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasFallback ? ad.settings
                                    : settings, "construct rect ad", manager.constructRectAd, manager.constructRectContainer, true, "postprocessing",
                                    manager.constructIndex);
                        }
                        return;
                    }
                    // A failed cachedAd is dropped silently, while a failed ad held by no slot is
                    // logged.
                    if (ad != manager.cachedAd) {
                        Log.e(AdPreloadManager.TAG, "Unknown failed ad " + ad.settings.id);
                    }
                }
            }
        }
    }
}
