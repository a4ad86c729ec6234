/*
 * Runs on the main thread after an ad fails and refills the preload slot that held it. It acts
 * only when the context's preload manager is an AdPreloadManager whose context is still alive. The
 * failed ad is then compared by identity against the after-interstitial, processing,
 * postprocessing and construct rect ads in turn. On a match whose current settings still agree
 * with that slot, it creates a replacement rect ad and stores it back into the same field, then
 * stops checking further slots.
 */
package com.norvenia.photolab.ads;

import android.util.Log;

import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;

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
            if (Utils.isAlive(manager.context)) {
                // Replace the failed ad in the slot it occupied with a newly loaded one
                if (ad == manager.afterInterstitialRectAd) {
                    // The after-interstitial slot is refilled only while the manager's ad type is
                    // interstitial; otherwise nothing further happens for this ad.
                    if (manager.getAdType() == AdType.INTERSTITIAL) {
                        Settings.Ads.AdSettings settings = manager.getProcessingSettings();
                        if (settings != null && AdPreloadManager.isSameAd(manager.afterInterstitialRectAd, settings)) {
                            // The replacement reuses the failed ad's settings when they are child
                            // settings with a parent, otherwise the current processing settings;
                            // the old ad and the slot's fail index are passed to createRectAd.
                            manager.afterInterstitialRectAd = manager.createRectAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasParent ? ad.settings
                                    : settings, "after interstitial processing rect ad", manager.afterInterstitialRectAd, manager.interstitialFailIndex, true,
                                    "processing", manager.processingIndex);
                        }
                        return;
                    }
                } else {
                    if (ad == manager.processingRectAd) {
                        Settings.Ads.AdSettings settings = manager.getProcessingSettings();
                        // This slot is checked with matchesSettings, which also takes the slot's
                        // fail index, rather than the isSameAd check used above.
                        if (settings != null && manager.matchesSettings(manager.processingRectAd, manager.rectFailIndex, settings)) {
                            // Here child settings are reused only with exactly one id; for example
                            // a child with two ids falls back to the processing settings.
                            manager.processingRectAd = manager.createRectAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasParent
                                    && ((ChildAdSettings) ad.settings).ids.length == 1 ? ad.settings : settings, "processing rect ad",
                                    manager.processingRectAd, manager.rectFailIndex, true, "processing", manager.processingIndex);
                        }
                        return;
                    }
                    if (ad == manager.postprocessingRectAd) {
                        Settings.Ads.AdSettings settings = manager.getPostprocessingSettings();
                        if (settings != null && manager.matchesSettings(manager.postprocessingRectAd, manager.postprocessingAdFailIndex, settings)) {
                            manager.postprocessingRectAd = manager.createRectAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasParent ? ad.settings
                                    : settings, "postprocessing rect ad", manager.postprocessingRectAd, manager.postprocessingAdFailIndex, true,
                                    "postprocessing", manager.postprocessingIndex);
                        }
                        return;
                    }
                    // Same refill pattern as the postprocessing slot, using construct settings,
                    // its fail index and constructIndex.
                    if (ad == manager.constructRectAd) {
                        Settings.Ads.AdSettings settings = manager.getConstructSettings();
                        if (settings != null && manager.matchesSettings(manager.constructRectAd, manager.constructAdFailIndex, settings)) {
                            manager.constructRectAd = manager.createRectAd(ad.settings instanceof ChildAdSettings && ((ChildAdSettings) ad.settings).hasParent ? ad.settings
                                    : settings, "construct rect ad", manager.constructRectAd, manager.constructAdFailIndex, true, "postprocessing",
                                    manager.constructIndex);
                        }
                        return;
                    }
                    // A failed interstitialAd is dropped silently, while a failed ad held by no slot is
                    // logged.
                    if (ad != manager.interstitialAd) {
                        Log.e(AdPreloadManager.TAG, "Unknown failed ad " + ad.settings.id);
                    }
                }
            }
        }
    }
}
