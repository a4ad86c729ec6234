/*
 * Wraps a Facebook Audience Network native ad as a rect ad. load() creates the NativeAd with this
 * object as its listener, and onAdLoaded builds the ad view through FbNativeRectAdHolder before
 * reporting onLoaded. show() moves that prebuilt view into the parent. detach() and release()
 * remove it and call kill() when it was attached, and release() also unregisters and destroys the
 * NativeAd. SDK errors reach onFail with their code and message.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class FbNativeRectAd extends RectAd implements NativeAdListener {
    public static final String logTag = Utils.getTag(FbNativeRectAd.class);

    /**
     * Set by load() and kept until release(); while it is non-null, load() does nothing.
     */
    private com.facebook.ads.NativeAd nativeAd;
    /**
     * Built in onAdLoaded, so it exists only after the SDK reports a successful load.
     */
    private View adView;

    public FbNativeRectAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);
    }

    @Override
    public final void load() {
        // Same guard as the other rect ads: nothing happens once loading has started, the ad was
        // shown, or it failed.
        if (nativeAd != null || wasShown() || failed) return;

        String unitId = settings.unitId;
        try {
            nativeAd = new com.facebook.ads.NativeAd(context, unitId);
            nativeAd.setAdListener(this);
            nativeAd.loadAd();
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            onFail(null, e.getMessage());
            return;
        }

        super.load();
    }

    @Override
    public final boolean show(BaseActivity activity, ViewGroup parent) {
        if (adView == null || nativeAd == null || !wasShown()) {
            return false;
        }
        try {
            if (adView == null) {
                adView = FbNativeRectAdHolder.createView(nativeAd, LayoutInflater.from(context), parent);
            } else if (Utils.removeFromParent(adView)) { // was hold
                scheduleKill(true);
            }

            parent.addView(adView);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            return false;
        }

        super.show(activity, parent);
        return true;
    }

    @Override
    public final void detach(ViewGroup parent) {
        if (adView != null && adView.getParent() == parent && Utils.removeFromParent(adView)) {
            kill();
        }
    }

    @Override
    public final void release() {
        // Captured before the view is cleared, so kill() can run last, after the SDK objects are
        // destroyed.
        boolean wasAttached = false;
        if (adView != null) {
            wasAttached = Utils.removeFromParent(adView);
            adView = null;
        }
        if (nativeAd != null) {
            try {
                // unregisterView undoes the registerViewForInteraction call made by the holder
                // before the ad is destroyed; exceptions here are only printed.
                nativeAd.unregisterView();
                nativeAd.destroy();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            nativeAd = null;
        }
        if (wasAttached) {
            kill();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Both stay null when the SDK passes no error object, and onFail then receives the nulls.
        Integer code = null;
        String message = null;
        if (adError != null) {
            code = adError.getErrorCode();
            message = adError.getErrorMessage();
        }
        onFail(code, message);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        Log.i(logTag, "Facebook banner ad loaded");

        try {
            // Inflated with a null parent because the real parent is only known once show() runs.
            adView = FbNativeRectAdHolder.createView(nativeAd, LayoutInflater.from(context), null);
        } catch (Throwable e) {
            e.printStackTrace();
            // On failure the ad is released and onFail is called instead of onLoaded.
            release();
            onFail(null, e.getMessage());
            return;
        }

        onLoaded();
    }

    @Override
    public void onAdClicked(Ad ad) {
        // A click ends this ad's lifetime through destroy().
        destroy();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        Log.i(logTag, "onLoggingImpression" + ad);
    }

    /**
     * Native ad media (MediaView) download completed callback
     *
     * @param ad Interface for native ad properties.
     */
    @Override
    public void onMediaDownloaded(Ad ad) {
        Log.i(logTag, "onMediaDownloaded" + ad);
    }
}
