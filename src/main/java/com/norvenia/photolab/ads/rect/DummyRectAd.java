/*
 * Shows a rect ad made of one configured image. load() builds an ImageView, attaches a click
 * handler for the configured action, and starts a Glide download of the image URL into it. The
 * Glide callbacks then report onLoaded or onFail. show() moves that view into the given parent and
 * keeps a weak reference to the activity so later clicks can reach it, while detach() and
 * release() take the view out again and drop that reference. Clicks go first to an action
 * processor that logs analytics for purchase, pro and restore actions; otherwise only plain web
 * links are opened.
 */
package com.norvenia.photolab.ads.rect;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.WebActionUriParser;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.ref.WeakReference;

public class DummyRectAd extends RectAd {

    /**
     * The view built by load(). Once it is non-null, load() returns early, and show() needs it
     * before it can attach anything.
     */
    ImageView adImage;

    /**
     * Weak, so the ad does not keep a finished activity alive. show() sets it, the click handler
     * and findActivity() read it, and detach() and release() clear it.
     */
    WeakReference<BaseActivity> activityRef;

    public DummyRectAd(Context context, Settings.Ads.AdSettings adSettings, int index) {
        super(context, adSettings, "gopro_dummy", index);
    }

    @Override
    public final void load() {
        // Makes load() idempotent: a repeat call, a call after the ad was shown, or a call after a
        // failure does nothing.
        if (adImage != null || wasShown() || failed) return;

        try {
            adImage = new ImageView(context);
            adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            adImage.setAdjustViewBounds(true);

            // Full width with wrapped height; with adjustViewBounds set, the height follows the
            // image's aspect ratio.
            adImage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // With no action configured, the image gets no click listener at all.
            if (!Utils.isEmpty(settings.action)) {
                adImage.setOnClickListener(new View.OnClickListener() {

                    // Each listener gets its own processor bound to this ad, so the analytics it
                    // logs carry this ad's id, placement and index.
                    private final WebActionUriParser.ActionProcessor actionProcessor = new DummyRectAdActionProcessor(DummyRectAd.this);

                    @Override
                    public void onClick(View v) {
                        // True means the processor handled the action, so the browser fallback
                        // below is skipped.
                        if (WebActionUriParser.dispatch(settings.action, actionProcessor)) {
                            return;
                        }
                        if (activityRef != null) {
                            BaseActivity activity = activityRef.get();
                            if (Utils.isDead(activity)) {
                                return;
                            }
                            try {
                                Uri uri = Uri.parse(settings.action);
                                // Only http and https links are opened in a viewer; any other
                                // scheme that dispatch did not handle is ignored.
                                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                AnalyticsUtils.logException(e, context);
                            }
                        }
                    }
                });
            }

            Point size = Utils.getDisplaySize(context);
            // Example: on a 1080x1920 display, holding portrait gives 1080, otherwise 1920. That
            // value is used for both sides of the override box, so the decoded bitmap fits either
            // orientation.
            int width = Utils.shouldHoldPortraitOrientation(context) ? size.x : Math.max(size.x, size.y);

            // DATA caching keeps the original download on disk, and dontTransform leaves the
            // scaling to the ImageView's FIT_CENTER.
            Glide.with(context).asBitmap().load(settings.url)
                    .diskCacheStrategy(DiskCacheStrategy.DATA).dontTransform().override(width, width)
                    .listener(new RequestListener() {
                        @Override
                        public boolean onResourceReady(Object o, Object o1, Target target, DataSource dataSource, boolean isFirstResource) {
                            onLoaded();
                            // Returning false lets Glide still place the bitmap into adImage;
                            // returning false on failure likewise leaves Glide's own error
                            // handling in place.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target target, boolean isFirstResource) {
                            onFail(null, e != null ? e.getMessage() : null);
                            return false;
                        }
                    }).into(adImage);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            // A synchronous failure is reported once, and super.load() is skipped.
            onFail(null, e.getMessage());
            return;
        }

        // Reached as soon as the Glide request is queued; completion is reported later through the
        // listener.
        super.load();
    }

    @Override
    public final boolean show(BaseActivity activity, ViewGroup parent) {
        // Needs only the image created by load(). It does not wait for the image to finish
        // loading.
        if (adImage == null || failed) {
            return false;
        }
        try {
            // True here means the image was still attached to an earlier parent and has now been
            // taken out before the move.
            if (Utils.removeFromParent(adImage)) { // was hold
                scheduleKill(true);
            }

            parent.addView(adImage);

            activityRef = new WeakReference<BaseActivity>(activity);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            return false;
        }

        // The base call tracks the activity and cancels any pending kill, including one scheduled
        // just above.
        super.show(activity, parent);
        return true;
    }

    @Override
    public final void detach(ViewGroup parent) {
        try {
            // Acts only when the image sits in this exact parent, so detaching from a stale parent
            // leaves an image that has since moved untouched.
            if (adImage != null && adImage.getParent() == parent && Utils.removeFromParent(adImage)) {
                clearActivityRef();
                kill();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
    }

    @Override
    public final void release() {
        if (adImage == null) {
            return;
        }

        // The ImageView itself is kept; only its parent link, its Glide request and the activity
        // reference are cleared.
        boolean wasAttached = Utils.removeFromParent(adImage);
        if (wasAttached) {
            kill();
        }

        // Glide clears view requests on the main thread, so the clear is posted rather than run
        // inline.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adImage != null) {
                    Glide.with(context).clear(adImage);
                }
            }
        });

        clearActivityRef();
    }

    private void clearActivityRef() {
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
    }

    @Override
    public final long getCacheTimeMillis() {
        // Thirty minutes: 30 * 60 * 1000 = 1,800,000 ms.
        return 30 * 60 * 1000L;
    }

    /**
     * Keeps the base subscription and purchase handling and logs an ad-action analytics event
     * before each purchase, pro or restore action.
     */
    static class DummyRectAdActionProcessor extends WebActionUriParser.ActivitySubscriptionAndPurchaseActionProcessor {

        final DummyRectAd ad;

        public DummyRectAdActionProcessor(DummyRectAd ad) {
            // Passes the ad's numeric settings id as a string, together with its placement.
            super(Integer.toString(ad.settings.id), ad.placement);
            this.ad = ad;
        }

        @Override
        public final BaseActivity findActivity() {
            // Returns null when show() never ran, the reference was cleared, or the activity is
            // dead.
            if (ad.activityRef != null) {
                BaseActivity activity = ad.activityRef.get();
                if (!Utils.isDead(activity)) {
                    return activity;
                }
            }
            return null;
        }

        @Override
        public final boolean purchaseInapp(String id) {
            AnalyticsEvent.adAction(ad.context, id, Integer.toString(ad.settings.id), ad.placement, ad.index);
            return super.purchaseInapp(id);
        }

        @Override
        public final boolean showPro(String source) {
            // An empty source is logged as "ultimate_pro"; restorePurchase below logs "restore" in
            // the same case.
            AnalyticsEvent.adAction(ad.context, Utils.isEmpty((CharSequence) source) ? "ultimate_pro" : source, Integer.toString(ad.settings.id), ad.placement, ad.index);
            return super.showPro(source);
        }

        @Override
        public final boolean restorePurchase(String source) {
            AnalyticsEvent.adAction(ad.context, Utils.isEmpty((CharSequence) source) ? "restore" : source, Integer.toString(ad.settings.id), ad.placement, ad.index);
            return super.restorePurchase(source);
        }

    }

}
