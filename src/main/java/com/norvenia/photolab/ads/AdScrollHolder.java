package com.norvenia.photolab.ads;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdScrollView;
import com.facebook.ads.NativeAdsManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.utils.Utils;

/**
 * Keeps one horizontally scrolling native ad view per holder and moves it between containers. The
 * view is rebuilt only when switching between list and non-list layouts.
 */
public class AdScrollHolder {
    private static final String TAG = Utils.getTag(AdScrollHolder.class);

    NativeAdsManager adsManager;
    AdSource adSettings;
    NativeAdsManager unusedAdsManager;
    View adView;
    int position;
    boolean inflated;
    LayoutInflater inflater;
    boolean useListLayout = true;
    long createdTime;

    public AdScrollHolder(Context context, AdSource adSettings) {
        // Narrow screens ask the manager for 2 ads, others for 4.
        adsManager = new NativeAdsManager(context, adSettings.adsId,
                Utils.isNarrowScreen(context) ? 2 : 4);
        this.adSettings = adSettings;
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Steps through the manager once per unique ad. Null ads are skipped, and a null manager does
     * nothing.
     */
    static void unregisterAds(NativeAdsManager adsManager) {
        if (adsManager != null) {
            int count = adsManager.getUniqueNativeAdCount();
            for (int i = 0; i < count; ++i) {
                NativeAd ad = adsManager.nextNativeAd();
                if (ad != null) ad.unregisterView();
            }
        }
    }


    static void destroyAds(NativeAdsManager adsManager) {
        if (adsManager != null) {
            int count = adsManager.getUniqueNativeAdCount();
            for (int i = 0; i < count; ++i) {
                NativeAd ad = adsManager.nextNativeAd();
                if (ad != null) ad.destroy();
            }
        }
    }

    /**
     * Returns true when the ad view was placed into container, false when it already sits there.
     * Placing it removes every other child of container.
     */
    public final boolean attachView(LayoutInflater inflater, ViewGroup container, boolean asListItem, int newPosition) {
        this.inflated = true;
        this.inflater = inflater;

        // The callback is read from the current parent's tag before detaching, because the parent
        // is lost once the view is removed.
        AdCellHolder$Callback cb = null;
        if (adView != null && adView.getParent() instanceof View) {
            final Object tag = ((View) adView.getParent()).getTag();
            if (tag instanceof AdCellHolder$Callback) {
                cb = (AdCellHolder$Callback) tag;
            }
        }

        // A layout-kind change discards the old view and unregisters its ads, so the new scroll
        // view can register them again.
        if (adView != null && useListLayout != asListItem) {
            if (cb != null) {
                cb.onAdRemoved(newPosition);
            }
            detachView();
            unregisterAds(adsManager);
            adView = null;
        }

        if (adView == null) {
            adView = createScrollView(adsManager, asListItem);
            // Recorded only after creation, so the next call compares against the layout actually
            // built.
            useListLayout = asListItem;
        } else if (adView.getParent() == container) {
            return false;
        } else {
            if (cb != null) {
                cb.onAdRemoved(newPosition);
            }
            detachView();
        }

        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.FILL));
        this.position = newPosition;
        return true;
    }

    /**
     * Needs inflater to be set first; attachView assigns it before calling this.
     */
    private NativeAdScrollView createScrollView(NativeAdsManager adsManager, boolean scrollable) {
        Context context = inflater.getContext();
        NativeAdScrollView.AdViewProvider adViewProvider = new AdScrollHolder$NativeAdScrollViewProvider(context, scrollable);
        NativeAdScrollView adScrollView = new NativeAdScrollView(context, adsManager, adViewProvider);
        View innerView = adScrollView.getChildCount() > 0 ? adScrollView.getChildAt(0) : null;
        // Clipping is turned off on the scroll view and its inner pager so card content may draw
        // past their bounds.
        adScrollView.setClipChildren(false);
        if (innerView instanceof ViewPager) {
            ((ViewPager) innerView).setClipChildren(false);
        }
        return adScrollView;
    }

    final void detachView() {
        if (adView == null) return;
        ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
    }

    /**
     * Cycles through the five drawables in order: the seventh call (index 6) returns entry 6 % 5 =
     * 1, h_scroll7.
     */
    public static int nextScrollImage() {
        return scrollDrawables[(rotationIndex++) % scrollDrawables.length];
    }

    private static final int[] scrollDrawables = new int[]{
            R.drawable.h_scroll6,
            R.drawable.h_scroll7,
            R.drawable.h_scroll8,
            R.drawable.h_scroll9,
            R.drawable.h_scroll10,};

    private static volatile int rotationIndex = 0;

}
