/*
 * Loads a Google Mobile Ads native ad of either the app-install or the content kind for a square
 * rect slot, builds its view once on load, and later places that view into a caller's ViewGroup.
 * load() sets up an AdLoader whose two format callbacks wrap the result in an
 * AdMobNativeRectAdHolder class, inflate and fill the view, and then call onLoaded(); failures at
 * any step go to onFail(). nativeAd and adView are the shared state: both are set on success and
 * cleared together in release(). show() moves the view between containers, and detach() and
 * release() call kill() only when removing the view really took it off a parent.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class AdMobNativeRectAd extends RectAd {

    public static final String TAG = Utils.getTag(FbNativeRectAd.class);
    /**
     * Passed to createView by both format callbacks; the holder classes ignore that argument.
     */
    static final AdCellHolder.Layout layout = AdCellHolder.Layout.SQUARE;

    /**
     * Set only after the view has been built and filled without error, so a non-null value means
     * adView is ready to add.
     */
    INativeAd nativeAd;
    View adView;

    public AdMobNativeRectAd(Context context, Settings.Ads.AdSettings adSettings, String placement, int index) {
        super(context, adSettings, placement, index);
    }

    @Override
    public final void load() {
        // A loaded ad blocks reloading; after release() clears nativeAd, load() can run again
        // unless the base class has recorded a show or a failure.
        if (nativeAd != null || wasShown() || failed) {
            return;
        }

        final String adUnit = settings.unitId;

        AdRequest request;
        try {
            request = AdHelper.createAdRequest(context);
            // With no request, this returns before super.load(), so nothing is marked as
            // started.
            if (request == null) {
                return;
            }

            AdLoader adLoader = new AdLoader.Builder(context, adUnit)
                    .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            Log.i(TAG, "Loaded banner ad by " + nativeAppInstallAd.getMediationAdapterClassName());

                            INativeAd holder = new AdMobNativeRectAdHolder.AppInstall(nativeAppInstallAd);
                            try {
                                // Inflated with no parent, so show() can later add it to any
                                // container.
                                adView = holder.createView(LayoutInflater.from(context), null, layout);
                                holder.onViewAttached(context, adView);
                                // Assigned last, so a throw during inflation or binding leaves
                                // nativeAd null, and the half-built holder is destroyed below.
                                nativeAd = holder;
                            } catch (Throwable tr) {
                                tr.printStackTrace();
                                AnalyticsUtils.logException(tr, context);
                                try {
                                    // Wrapped on its own so an error in destroy does not stop
                                    // onFail from being reported.
                                    holder.destroy();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                onFail(null, tr.getMessage());
                                return;
                            }

                            onLoaded();
                        }
                    })
                    .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            Log.i(TAG, "Loaded banner ad by " + nativeContentAd.getMediationAdapterClassName());

                            // Same steps as the app-install branch, using the content holder.
                            INativeAd holder = new AdMobNativeRectAdHolder.Content(nativeContentAd);
                            try {
                                adView = holder.createView(LayoutInflater.from(context), null, layout);
                                holder.onViewAttached(context, adView);
                                nativeAd = holder;
                            } catch (Throwable tr) {
                                tr.printStackTrace();
                                AnalyticsUtils.logException(tr, context);

                                try {
                                    holder.destroy();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                                onFail(null, tr.getMessage());
                                return;
                            }

                            onLoaded();
                        }
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int i) {
                            // i is the SDK's error code, forwarded with no message; the format
                            // callbacks do the reverse and pass a message with no code.
                            onFail(i, null);
                        }

                        @Override
                        public void onAdClicked() {
                            // A click tears the ad down through the inherited destroy().
                            destroy();
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .setAdChoicesPlacement(Utils.isRtl(context) ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                            .setReturnUrlsForImageAssets(true)
                            .build())
                    .build();

            adLoader.loadAd(request);
        } catch (Throwable tr) {
            tr.printStackTrace();
            AnalyticsUtils.logException(tr, context);
            // This returns here, so super.load() runs only when building the loader and
            // calling loadAd did not throw.
            onFail(null, tr.getMessage());
            return;
        }

        super.load();
    }

    @Override
    public final boolean show(BaseActivity activity, ViewGroup viewGroup) {
        // Needs a loaded ad and wasShown(); it still returns true if adding the view throws,
        // because the error is only logged.
        if (nativeAd != null && adView != null && wasShown()) {
            try {
                // the view may still be attached to another parent
                if (Utils.removeFromParent(adView)) {
                    // Runs only when the view had a parent and was detached from it before being
                    // moved here.
                    scheduleKill(true);
                }

                viewGroup.addView(adView);
                // The base show runs after addView, so the view is already in the new container
                // when it is tracked.
                super.show(activity, viewGroup);
            } catch (Throwable tr) {
                tr.printStackTrace();
                AnalyticsUtils.logException(tr, context);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void detach(ViewGroup viewGroup) {
        // The view is removed only when it sits in the given group, so a detach aimed at an old
        // container leaves the view where it is now.
        if (adView != null && adView.getParent() == viewGroup && Utils.removeFromParent(adView)) {
            kill();
        }
    }

    @Override
    public final void release() {
        if (nativeAd == null) {
            return;
        }
        boolean isRemoved = false;
        try {
            // Removal is tried before the SDK ad is destroyed; its result decides whether kill()
            // runs after the references are cleared.
            isRemoved = Utils.removeFromParent(adView);
            nativeAd.destroy();
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        // References are cleared even if destroy threw, so the nativeAd guard in load() no
        // longer blocks.
        adView = null;
        nativeAd = null;
        if (isRemoved) {
            kill();
        }
    }

}
