/*
 * Contract for a component that preloads interstitial and rect ads and hands rect ads out by
 * placement. It also reports its ad type and readiness, receives load, close and failure
 * callbacks, and exposes ad ids as nullable Integers.
 */
package com.norvenia.photolab.stubs;

import com.norvenia.photolab.ads.interstitial.InterstitialAd;
import com.norvenia.photolab.ads.rect.RectAd;
import com.norvenia.photolab.models.AdType;

public interface IAdPreloadManager {

    AdType getAdType();

    boolean isReady();

    InterstitialAd getInterstitialAd();

    RectAd getProcessingAfterInterstitialRectAd();

    RectAd getProcessingRectAd();

    RectAd getPostprocessingRectAd();

    RectAd getConstructRectAd();

    void preloadAll();

    void preloadInterstitial();

    void preloadRect();

    void onAdClosed();

    void onAdLoaded();

    void onAdFailed();

    Integer getInterstitialId();

    Integer getRectAdId();

    Integer getNativeAdId();

}
