/*
 * Adapts the SDK's NativeAppInstallAd and NativeContentAd to the app's INativeAd interface, with
 * one nested class for each. Both classes build a view in two steps. createView() inflates the
 * format's layout, registers which children hold the headline, body, call to action, icon or logo
 * and either the video MediaView or a static image, then binds the ad. onViewAttached() fills
 * those same children with the ad's text and images, reading them back through the getters set in
 * createView, so it must get the view that createView returned. destroy() releases the wrapped SDK
 * ad, and unregisterView() does nothing.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.ads.cells.MirrorImageViewContainer;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class AdMobNativeRectAdHolder {

    private static final String TAG = Utils.getTag(AdMobNativeRectAdHolder.class);
    private static final AdCellHolder.Layout layout = AdCellHolder.Layout.COMBO;

    /**
     * Wraps an app-install ad; the instance owns the SDK object and releases it in destroy().
     */
    static class AppInstall implements INativeAd {

        private final NativeAppInstallAd ad;

        public AppInstall(NativeAppInstallAd ad) {
            this.ad = ad;
        }

        @Override
        public final View createView(LayoutInflater inflater, ViewGroup container, AdCellHolder.Layout layout) {
            // The layout argument is not read; the view always comes from the app-install layout,
            // inflated without attaching so the caller picks the parent.
            NativeAppInstallAdView appInstallView = (NativeAppInstallAdView) inflater.inflate(R.layout.admob_rect_item_app_install_ad, container, false);

            com.google.android.gms.ads.formats.MediaView mediaView = (com.google.android.gms.ads.formats.MediaView) appInstallView.findViewById(android.R.id.primary);
            MirrorImageViewContainer media = appInstallView.findViewById(R.id.image);

            // Chooses which media slot is registered: the MediaView when there is video, otherwise
            // the image view inside the mirror container, and the MediaView is hidden in that
            // case.
            boolean hasVideo = ad.getVideoController().hasVideoContent();
            if (hasVideo) {
                // Apps can check the VideoController's hasVideoContent property to determine
                // if the NativeAppInstallAd has a video asset.
                mediaView.setVisibility(View.VISIBLE);
                appInstallView.setMediaView(mediaView);
            } else {
                mediaView.setVisibility(View.GONE);
                appInstallView.setImageView(media.getImageView());
            }

            // These registered views are read back in onViewAttached and cast to TextView or
            // ImageView, so the children behind these ids must be of those types.
            appInstallView.setHeadlineView(appInstallView.findViewById(android.R.id.text1));
            appInstallView.setCallToActionView(appInstallView.findViewById(android.R.id.button1));
            appInstallView.setIconView(appInstallView.findViewById(android.R.id.icon));
            appInstallView.setBodyView(appInstallView.findViewById(android.R.id.summary));

            // Bound last, once every asset view has been registered on the container.
            appInstallView.setNativeAd(ad);

            return appInstallView;
        }

        @Override
        public final void onViewAttached(Context context, View view) {
            NativeAppInstallAdView appInstallView = (NativeAppInstallAdView) view;
            MirrorImageViewContainer media = appInstallView.findViewById(R.id.image);
            VideoController videoController = ad.getVideoController();
            List<NativeAd.Image> images = ad.getImages();
            // Only the first image is passed, and a null or empty list passes null; the video
            // controller and two false flags go along with it.
            AdMobUtils.loadImage(context, media, Utils.isEmpty(images) ? null : images.get(0), null, videoController, false, false);
            ((TextView) appInstallView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView) appInstallView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView) appInstallView.getBodyView()).setText(ad.getBody());
            // The icon is loaded with no visibility check, unlike the content ad's logo, which is
            // hidden when missing.
            AdMobUtils.loadIcon(context, (ImageView) appInstallView.getIconView(), ad.getIcon());
        }

        /**
         * Nothing to undo here; the SDK ad is released only in destroy().
         */
        @Override
        public void unregisterView() {
        }

        @Override
        public final void destroy() {
            ad.destroy();
        }

        @Override
        public float getAspectRatio() {
            // Passes the fixed fallback ratio together with the ad's video controller to
            // AdMobUtils.
            return AdMobUtils.aspectRatioOrDefault(1.911032115480276F, ad.getVideoController());
        }
    }

    /**
     * Same two-step flow for content ads, which register a logo view in place of the icon.
     */
    static class Content implements INativeAd {
        private final NativeContentAd ad;

        public Content(NativeContentAd ad) {
            this.ad = ad;
        }

        @Override
        public final View createView(LayoutInflater inflater, ViewGroup container, AdCellHolder.Layout layout) {
            NativeContentAdView contentView = (NativeContentAdView) inflater.inflate(R.layout.admob_rect_item_content_ad, container, false);

            com.google.android.gms.ads.formats.MediaView mediaView = (com.google.android.gms.ads.formats.MediaView) contentView.findViewById(android.R.id.primary);
            MirrorImageViewContainer media = contentView.findViewById(R.id.image);

            boolean hasVideo = ad.getVideoController().hasVideoContent();
            if (hasVideo) {
                // Apps can check the VideoController's hasVideoContent property to determine
                // if the NativeContentAd has a video asset.
                mediaView.setVisibility(View.VISIBLE);
                contentView.setMediaView(mediaView);
            } else {
                mediaView.setVisibility(View.GONE);
                contentView.setImageView(media.getImageView());
            }

            contentView.setHeadlineView(contentView.findViewById(android.R.id.text1));
            contentView.setBodyView(contentView.findViewById(android.R.id.summary));
            // The android.R.id.icon child is registered as the logo view, and onViewAttached casts
            // it to ImageView.
            contentView.setLogoView(contentView.findViewById(android.R.id.icon));
            contentView.setCallToActionView(contentView.findViewById(android.R.id.button1));

            contentView.setNativeAd(ad);

            return contentView;
        }

        @Override
        public final void onViewAttached(Context context, View view) {
            NativeContentAdView contentView = (NativeContentAdView) view;
            MirrorImageViewContainer media = contentView.findViewById(R.id.image);
            VideoController videoController = ad.getVideoController();
            List<NativeAd.Image> images = ad.getImages();
            AdMobUtils.loadImage(context, media, Utils.isEmpty(images) ? null : images.get(0), null, videoController, false, false);
            ((TextView) contentView.getHeadlineView()).setText(ad.getHeadline());
            ((TextView) contentView.getCallToActionView()).setText(ad.getCallToAction());
            ((TextView) contentView.getBodyView()).setText(ad.getBody());
            // A null logo, or one with an empty URI, hides the view; otherwise it is made visible
            // before the image is loaded.
            NativeAd.Image image = ad.getLogo();
            ImageView iconView = (ImageView) contentView.getLogoView();
            if (image != null && !Utils.isEmptyUri(image.getUri())) {
                iconView.setVisibility(View.VISIBLE);
                AdMobUtils.loadIcon(context, (ImageView) contentView.getLogoView(), ad.getLogo());
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        @Override
        public void unregisterView() {
        }

        @Override
        public final void destroy() {
            ad.destroy();
        }

        @Override
        public float getAspectRatio() {
            // Same fallback ratio and video-controller lookup as the app-install class.
            return AdMobUtils.aspectRatioOrDefault(1.911032115480276F, ad.getVideoController());
        }
    }
}
