/*
 * Adapts a Google Mobile Ads UnifiedNativeAd to the app's INativeAd cell interface. createView
 * inflates the ad layout and registers its headline, call-to-action, icon and either the video
 * MediaView or the mirror image view with the ad view. onViewAttached reads those registrations
 * back, fills in text, icon and image, styles Facebook-mediated ads differently and finally calls
 * setNativeAd, so it needs a view made by createView. destroy releases the ad.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class AdMobUnifiedNativeAd implements INativeAd {

    private final UnifiedNativeAd nativeAd;

    public AdMobUnifiedNativeAd(UnifiedNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup root, AdCellHolder.Layout layout) {
        // The stub gets the button layout before it is inflated, so the view with id button1
        // exists when the call-to-action is registered.
        final UnifiedNativeAdView unifiedNativeAdView =
                (UnifiedNativeAdView) inflater.inflate(R.layout.admob_item_app_unified_ad, root, false);

        ((ViewStub) unifiedNativeAdView.findViewById(R.id.viewStub)).setLayoutResource(R.layout.admob_item_app_install_ad_button);
        ((ViewStub) unifiedNativeAdView.findViewById(R.id.viewStub)).inflate();

        final MediaView videoView = unifiedNativeAdView.findViewById(android.R.id.primary);
        final MirrorImageViewContainer imageView = unifiedNativeAdView.findViewById(R.id.image);
        // Only one media slot is registered: the MediaView when the ad has video, otherwise the
        // container's image view, with the MediaView hidden.
        if (nativeAd.getVideoController().hasVideoContent()) {
            unifiedNativeAdView.setMediaView(videoView);
        }
        else {
            videoView.setVisibility(View.GONE);
            unifiedNativeAdView.setImageView(imageView.getImageView());
        }

        unifiedNativeAdView.setHeadlineView(unifiedNativeAdView.findViewById(android.R.id.text1));

        unifiedNativeAdView.setCallToActionView(unifiedNativeAdView.findViewById(android.R.id.button1));

        unifiedNativeAdView.setIconView(unifiedNativeAdView.findViewById(android.R.id.icon));

        return unifiedNativeAdView;
    }

    @Override
    public final void onViewAttached(final Context context, View view) {

        // The casts assume the view came from createView and that the registered headline and
        // call-to-action are TextViews.
        final UnifiedNativeAdView adView = (UnifiedNativeAdView) view;
        final MirrorImageViewContainer imageView = adView.findViewById(R.id.image);
        final TextView headlineView = (TextView) adView.getHeadlineView();
        final TextView actionView = (TextView) adView.getCallToActionView();

        final VideoController vc = nativeAd.getVideoController();
        // Facebook-mediated ads get fixed opaque backgrounds and their own horizontal media
        // margin; others stay transparent with the default margin.
        boolean isFacebook = AdMobUtils.isFacebookAdapter(nativeAd.getMediationAdapterClassName());

        // May be null when createView registered the image view instead of the MediaView.
        MediaView videoView = adView.getMediaView();
        if (videoView != null) {
            videoView.setBackgroundColor(isFacebook ? 0xFFFF9300 : Color.TRANSPARENT);
            int margin = context.getResources().getDimensionPixelOffset(isFacebook ? R.dimen.native_ad_fb_media_margin_horizontal : R.dimen.native_ad_media_margin_horizontal);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) videoView.getLayoutParams();
            lp.rightMargin = margin;
            lp.leftMargin = margin;
            videoView.setLayoutParams(lp);
        }
        adView.setBackgroundColor(isFacebook ? 0xFFFFA000 : Color.TRANSPARENT);

        final List<NativeAd.Image> images = nativeAd.getImages();

        // With true, loadImage divides the screen's shorter side by the portrait column count when
        // sizing its requests.
        boolean xappx = true;
        // Only the first image is used; a null or empty list passes null, and loadImage then stops
        // after clearing earlier requests.
        AdMobUtils.loadImage(context, imageView, Utils.isNullOrEmpty(images) ? null : images.get(0), adView, vc, isFacebook, xappx);

        headlineView.setText(nativeAd.getHeadline());

        actionView.setText(nativeAd.getCallToAction());
        ViewTreeObserver vto = actionView.getViewTreeObserver();
        if (vto != null && vto.isAlive()) {
            // A new listener is added on each attach to shrink the button text if it wraps.
            vto.addOnPreDrawListener(new AdMobUnifiedNativeAd$1(actionView));
        }

        // Without an icon the slot is INVISIBLE, not GONE, so it keeps its space in the layout.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            AdMobUtils.loadIcon(context, (ImageView) adView.getIconView(), nativeAd.getIcon());
            adView.getIconView().setVisibility(View.VISIBLE);
        }


        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with the native ad assets.
        adView.setNativeAd(nativeAd);
    }

    @Override
    public final void unregisterView() {
        //not needed
    }

    @Override
    public final void destroy() {
        nativeAd.destroy();
    }

    @Override
    public final float getAspectRatio() {
        // The video controller's ratio is used whenever a controller exists; 1.9110321 applies
        // only when it is null.
        return AdMobUtils.aspectRatioOrDefault(1.9110321f, nativeAd.getVideoController());
    }
}
