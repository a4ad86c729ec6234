/*
 * Wraps a Google Mobile Ads publisher interstitial behind the app's InterstitialAd contract, and
 * accepts only settings whose type is interstitial and whose provider is admob. load() builds the
 * request through AdHelper and starts the SDK load. A nested static listener then forwards SDK
 * events back into this ad's lifecycle methods (onLoaded, onFail, release, cancelKill, kill,
 * destroy). The opened flag is set and cleared by that listener; it blocks a second show() while
 * the ad is on screen and is what wasKilled() reports. The dismissal callback handed to show() is
 * kept until the listener sees the ad close.
 */
package com.norvenia.photolab.ads.interstitial;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.security.InvalidParameterException;

public class AdMobInterstitialAd extends InterstitialAd {

    public static final String TAG = Utils.getTag(AdMobInterstitialAd.class);

    private PublisherInterstitialAd interstitialAd;
    /**
     * Set by onAdOpened and cleared by onAdClosed; while true, show() refuses and wasKilled()
     * returns true.
     */
    boolean opened;
    /**
     * Callback from the latest accepted show(); the listener calls it on close, and it is null
     * until then.
     */
    InterstitialAd.Callback callback;


    public AdMobInterstitialAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);

        // Both comparisons ignore case, and a mismatch in either field throws, so the object is
        // never created.
        if (!"interstitial".equalsIgnoreCase(adSettings.type)
                || !"admob".equalsIgnoreCase(adSettings.provider)) {
            throw new InvalidParameterException("This loader can't load ad (id=" + adSettings.id
                    + ", type=" + adSettings.type + ", provider=" + adSettings.provider + ")");
        }
    }

    @Override
    public final void load() {
        // A non-null interstitialAd means a load was already started, so repeated calls do
        // nothing; failed and wasShown() are inherited from the base class.
        if(interstitialAd != null || wasShown() || failed) {
            return;
        }

        final String adUnit = settings.unitId;

        PublisherAdRequest request;
        try{
            request = AdHelper.createPublisherAdRequest(context);
            // With no request, this returns before super.load(), so no state changes and a
            // later call can try again.
            if(request == null) {
                return;
            }
            super.load();

            interstitialAd = new PublisherInterstitialAd(context);
            interstitialAd.setAdUnitId(adUnit);
            interstitialAd.setAdListener(new InterstitialAdListener(this));

            interstitialAd.loadAd(request);
        }
        catch (Throwable tr) {
            // Clearing the reference on any exception lets the guard above pass on a later load()
            // call.
            interstitialAd = null;
            AnalyticsUtils.logException(tr, context);
            tr.printStackTrace();
        }
    }

    @Override
    public final boolean show(BaseActivity activity, Callback callback) {
        // The callback is stored only when show succeeds, so a refused call leaves any earlier
        // callback in place.
        if (interstitialAd != null && wasShown() && !opened) {
            interstitialAd.show();
            super.trackActivity(activity);
            this.callback = callback;
            return true;
        }
        return false;
    }

    @Override
    public final void release() {
        // Only drops the reference, with no SDK teardown call; this reopens the interstitialAd
        // check in load().
        interstitialAd = null;
    }

    @Override
    public final void onLoaded() {
        super.onLoaded();
    }

    @Override
    public final boolean wasKilled() {
        return opened;
    }

    /**
     * Static, so it holds only the explicit ad reference; being nested, it can write opened
     * directly.
     */
    private static class InterstitialAdListener extends AdListener {
        final AdMobInterstitialAd ad;

        private InterstitialAdListener(AdMobInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onAdLoaded() {
            ad.onLoaded();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            ad.onFail(i, null);
            // Clearing the SDK object after the failure report means the non-null guard in load()
            // no longer blocks.
            ad.release();
        }

        @Override
        public void onAdOpened() {
            ad.cancelKill();
            // Set after cancelKill, so show() refuses further calls until the close event.
            ad.opened = true;
        }

        @Override
        public void onAdClosed() {
            // opened is cleared before the callback runs, so a callback that calls show() again
            // sees opened as false.
            ad.kill();
            ad.opened = false;
            if(ad.callback != null) {
                ad.callback.onDismissed();
            }
        }

        @Override
        public void onAdLeftApplication() {
            ad.destroy();
        }
    }
}
