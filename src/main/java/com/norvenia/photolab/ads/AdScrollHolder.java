/*
 * Holds a Facebook Audience Network NativeAdsManager and shows its ads in a NativeAdScrollView
 * that can be moved between host containers. attachView builds the scroll view lazily, rebuilds it
 * when the requested layout mode differs from the one it was built with, and moves an existing
 * view out of its old parent before adding it to the new one. The inner provider inflates one card
 * per ad, binds its text and AdChoices view, registers it for clicks and wraps it in a
 * fixed-height frame. unregisterAds and destroyAds walk the manager's ads to release them.
 */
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
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.norvenia.photolab.controls.AdChoicesParent;
import java.util.ArrayList;
import java.util.List;

public class AdScrollHolder {
    private static final String TAG = Utils.getTag(AdScrollHolder.class);

    /**
     * Created once in the constructor and passed to every scroll view this holder builds, rebuilt
     * ones included.
     */
    NativeAdsManager adsManager;
    AdSource adSettings;
    NativeAdsManager unusedAdsManager;
    View adView;
    int adPosition;
    boolean inflated;
    /**
     * Kept from attachView because createScrollView takes its context from it, so createScrollView
     * fails if called before attachView.
     */
    LayoutInflater inflater;
    /**
     * Layout mode adView was built with; starts true and is updated only when a new view is
     * created.
     */
    boolean useListLayout = true;
    long createdTime;

    public AdScrollHolder(Context context, AdSource adSettings) {
        // The last argument is the number of ads the manager requests: 2 on narrow screens, 4
        // otherwise.
        adsManager = new NativeAdsManager(context, adSettings.adsId,
                Utils.isNarrowScreen(context) ? 2 : 4);
        this.adSettings = adSettings;
        this.createdTime = System.currentTimeMillis();
    }

    static void unregisterAds(NativeAdsManager adsManager) {
        // getUniqueNativeAdCount bounds the loop while nextNativeAd hands out the manager's ads in
        // turn; a null manager or null ad is skipped.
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
                // Same walk as unregisterAds, but destroys each ad instead of only detaching it
                // from its view.
                if (ad != null) ad.destroy();
            }
        }
    }

    /**
     * Puts the single shared adView into container, returning true when it was added and false
     * when it was already that container's child.
     */
    public final boolean attachView(LayoutInflater inflater, ViewGroup container, boolean asListItem, int newPosition) {
        this.inflated = true;
        this.inflater = inflater;

        AdCellHolder.Callback cb = null;
        // If the old parent's tag is an AdCellHolder.Callback, it is told before the view leaves.
        if (adView != null && adView.getParent() instanceof View) {
            final Object tag = ((View) adView.getParent()).getTag();
            if (tag instanceof AdCellHolder.Callback) {
                cb = (AdCellHolder.Callback) tag;
            }
        }

        // A view built for the other layout mode is not reused: it is detached, its ads
        // unregistered and it is dropped so a new one is built below. Example: built with
        // asListItem true, now asked with false, so it is rebuilt with the group card layout.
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
            useListLayout = asListItem;
        } else if (adView.getParent() == container) {
            return false;
        } else {
            // The view sits in another parent and must leave it first, since a view can have only
            // one parent.
            if (cb != null) {
                cb.onAdRemoved(newPosition);
            }
            detachView();
        }

        // Whatever the container held is removed, so the ad view becomes its only child and fills
        // it.
        container.removeAllViews();
        container.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.FILL));
        this.adPosition = newPosition;
        return true;
    }

    private NativeAdScrollView createScrollView(NativeAdsManager adsManager, boolean scrollable) {
        Context context = inflater.getContext();
        NativeAdScrollView.AdViewProvider adViewProvider = new AdScrollHolder.NativeAdScrollViewProvider(context, scrollable);
        NativeAdScrollView adScrollView = new NativeAdScrollView(context, adsManager, adViewProvider);
        // Clipping is turned off on the scroll view and, when its first child is a ViewPager, on
        // that pager too, so content past their bounds stays visible.
        View innerView = adScrollView.getChildCount() > 0 ? adScrollView.getChildAt(0) : null;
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

    public static int nextScrollImage() {
        // Returns the drawables in order and wraps around: with five entries, the sixth call uses
        // index 5 % 5 = 0, the first again.
        return scrollDrawables[(rotationIndex++) % scrollDrawables.length];
    }

    private static final int[] scrollDrawables = new int[]{
            R.drawable.h_scroll6,
            R.drawable.h_scroll7,
            R.drawable.h_scroll8,
            R.drawable.h_scroll9,
            R.drawable.h_scroll10,};

    private static volatile int rotationIndex = 0;

    public static class NativeAdScrollViewProvider implements NativeAdScrollView.AdViewProvider {
        private LayoutInflater inflater;
        private final Drawable adChoicesBackground;
        private String defaultButtonText;
        private final boolean isListItem;
        /**
         * Used by the wrapping frame as the card's fixed height.
         */
        int cardWidth;

        public NativeAdScrollViewProvider(Context context, boolean isListItem) {
            inflater = LayoutInflater.from(context);
            adChoicesBackground = ContextCompat.getDrawable(context, R.drawable.templ_groups_ad_choices_bg);
            final Resources resources = context.getResources();
            defaultButtonText = resources.getString(R.string.ad_button);
            this.isListItem = isListItem;
            // Screen width divided by 1.9138756, less the corner radius, truncated. Example: 1080
            // px wide with a 16 px radius gives about 564.3 minus 16, so 548.
            cardWidth = (int) (((double) Utils.getScreenSize(context).x) / 1.9138756 - resources.getDimension(R.dimen.group_card_corner_radius));
        }

        @Override
        public View createView(NativeAd nativeAd, int position) {
            View rootView = inflater.inflate(isListItem
                    ? R.layout.templ_ad_list_item
                    : R.layout.templ_groups_ad_list_item, null, false);
            AdChoicesParent adChoicesParent = rootView.findViewById(R.id.ad_choices_parent);
            TextView descriptionView = rootView.findViewById(android.R.id.text2);
            MediaView mediaView = rootView.findViewById(android.R.id.icon2);
            Button btnAction = rootView.findViewById(android.R.id.button1);

            // Clears any earlier AdChoices child so only this ad's one is present.
            if (adChoicesParent.getChildCount() > 0) {
                adChoicesParent.removeAllViews();
            }
            AdChoicesView adChoicesView = new AdChoicesView(rootView.getContext(), nativeAd, true);
            adChoicesView.setBackground(adChoicesBackground);
            adChoicesParent.addView(adChoicesView);
            adChoicesParent.setAdView(rootView, nativeAd);

            String adBody = nativeAd.getAdBodyText();
            // Falls back to the headline when the body text is empty, and below to the
            // string-resource label when the call-to-action is empty.
            descriptionView.setText(TextUtils.isEmpty(adBody) ? nativeAd.getAdHeadline() : adBody);
            String adButton = nativeAd.getAdCallToAction();
            btnAction.setText(TextUtils.isEmpty(adButton) ? defaultButtonText : adButton);

            List<View> nativeAdViews = new ArrayList<>();
            nativeAdViews.add(btnAction);
            // Only the action button is listed as clickable; mediaView receives the ad's media.
            nativeAd.registerViewForInteraction(rootView, mediaView, nativeAdViews);

            FrameLayout container = new AdScrollHolder$NativeAdScrollViewProvider$1(this, inflater.getContext());

            container.addView(rootView);
            container.setClipChildren(false);
            return container;
        }

        @Override
        public void destroyView(NativeAd nativeAd, View view) {
            // Pairs with registerViewForInteraction in createView; removing the view is left to
            // the scroll view.
            nativeAd.unregisterView();
        }
    }
}
