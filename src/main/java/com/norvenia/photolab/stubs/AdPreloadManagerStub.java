/*
 * Implements the ad preload manager contract with no ads at all: it reports AdType.NONE and is
 * never ready. Every ad object and ad id it returns is null, and every preload request and ad
 * callback is ignored.
 */
package com.norvenia.photolab.stubs;

import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.models.AdType;

public class AdPreloadManagerStub implements IAdPreloadManager {
    @Override
    public final AdType getAdType() {
        // Callers can check this type or isReady before asking for ads, since every getter below
        // returns null.
        return AdType.NONE;
    }

    @Override
    public final boolean isReady() {
        return false;
    }

    @Override
    public final InterstitialAd getInterstitialAd() {
        return null;
    }

    @Override
    public final RectAd getProcessingAfterInterstitialRectAd() {
        return null;
    }

    @Override
    public final RectAd getProcessingRectAd() {
        return null;
    }

    @Override
    public final RectAd getPostprocessingRectAd() {
        return null;
    }

    @Override
    public final RectAd getConstructRectAd() {
        return null;
    }

    /**
     * Preload requests and the ad lifecycle callbacks below do nothing, so they can be called in
     * any order and any number of times.
     */
    @Override
    public final void preloadAll() {
    }

    @Override
    public final void preloadInterstitial() {
    }

    @Override
    public final void preloadRect() {
    }

    @Override
    public final void onAdClosed() {
    }

    @Override
    public final void onAdLoaded() {
    }

    @Override
    public final void onAdFailed() {
    }

    @Override
    public final Integer getInterstitialId() {
        return null;
    }

    @Override
    public final Integer getRectAdId() {
        return null;
    }

    @Override
    public final Integer getNativeAdId() {
        return null;
    }
}
