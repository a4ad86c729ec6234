/*
 * Owns one native ad and the view it renders into. It moves that view between list containers and
 * recreates it when the requested layout changes. bind creates the view through
 * INativeAd.createView, makes it the only child of the given container, and records the inflater,
 * layout and position so replaceAd can rebuild in the same place. AdCellFetcher reads createdTime,
 * adPosition and bound for expiry and position checks. Static helpers rotate through fixed sets of
 * upsell banner drawables paired with colors.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.utils.Utils;

public class AdCellHolder {
    private static final String logTag = Utils.getShortTag(AdCellHolder.class);

    /**
     * Each entry pairs a drawable resource with an ARGB color value.
     */
    private static final Pair<Integer, Integer>[] effectBanners = new Pair[]{
            Pair.create(R.drawable.banner_go_pro_effects6, 0xFF581820),
            Pair.create(R.drawable.banner_go_pro_effects7, 0xFF608890),
            Pair.create(R.drawable.banner_go_pro_effects8, 0xFFB89858),
            Pair.create(R.drawable.banner_go_pro_effects9, 0xFF4860A8),
            Pair.create(R.drawable.banner_go_pro_effects10, 0xFFA85050)
    };

    /**
     * Round-robin over the five entries: the seventh call reads index 6 and gets 6 % 5 = 1, the
     * second entry.
     */
    @MainThread
    @NonNull
    public static Pair<Integer, Integer> nextEffectBanner() {
        return effectBanners[effectBannerIndex++ % effectBanners.length];
    }

    private static volatile  int effectBannerIndex = 0;

    private static final Pair<Integer, Integer>[] categoryBanners = new Pair[]{
            Pair.create(R.drawable.banner_go_pro_category6, 0xFFC8B070),
            Pair.create(R.drawable.banner_go_pro_category7, 0xFF403878),
            Pair.create(R.drawable.banner_go_pro_category8, 0xFF581818),
            Pair.create(R.drawable.banner_go_pro_category9, 0xFFB89850),
            Pair.create(R.drawable.banner_go_pro_category10, 0xFF403878),
    };

    @MainThread
    @NonNull
    public static Pair<Integer, Integer> nextCategoryBanner() {
        return categoryBanners[categoryBannerIndex++ % categoryBanners.length];
    }

    private static volatile  int categoryBannerIndex = 0;


    private INativeAd nativeAd;
    private View adView;
    long createdTime;
    private LayoutInflater inflater;

    private Layout layout;
    int adPosition;
    boolean bound;

    public AdCellHolder(INativeAd ad) {
        this.nativeAd = ad;
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Draws into the view itself if it is an ImageView, otherwise into its R.id.ad_stub child. It
     * returns silently if neither is an ImageView or the context is dead. The resource is loaded
     * with no disk caching and no transformation.
     */
    public static void loadBannerImage(Context context, int resId, View view) {
        ImageView imageView = null;
        if(view instanceof ImageView) {
            imageView = (ImageView) view;
        } else {
            View imageStub = view.findViewById(R.id.ad_stub);
            if (imageStub instanceof ImageView) {
                imageView = (ImageView) imageStub;
            } else {
                return;
            }
        }
        if(Utils.isContextDead(context)) return;
        Glide.with(context)
                .load(resId)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontTransform()
                .into(imageView);
    }

    /**
     * Swaps in a new ad and rebinds it into the container the old view sat in, with the same
     * layout and ad position.
     */
    final void replaceAd(@NonNull INativeAd ad) {
        // Captured before removal, because removeAdView detaches the view and the old container
        // would be lost.
        final ViewParent prevParentView = getAdParent();
        final ViewGroup parentView = prevParentView instanceof ViewGroup ? (ViewGroup) prevParentView : null;

        adView = null;

        removeAdView();
        // The old ad is unregistered and destroyed before the new one replaces it, so it is no
        // longer attached to any view.
        releaseAd();
        this.nativeAd = ad;
        this.createdTime = System.currentTimeMillis();

        // A rebind happens only if the old view was in a container; any exception is printed so a
        // failed rebind does not break the load callback.
        if (parentView != null) {
            try {
                bind(inflater, parentView, layout, adPosition);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Cleared after the rebind, so the one-hour lifetime applies until a list binds this
        // holder again.
        bound = false;
    }

    /**
     * Returns true when the view was newly placed in parentView, and false when it was already a
     * child there and only onViewAttached ran again. A Callback stored as the tag of the view's
     * current parent is told before the view leaves that parent.
     */
    public final boolean bind(@NonNull LayoutInflater inflater, @NonNull ViewGroup parentView,
                              Layout layout, int adPosition) {
        bound = true;
        this.inflater = inflater;
        Callback callback = null;
        if(adView != null && adView.getParent() instanceof View) {
            Object tag = ((View)adView.getParent()).getTag();
            if(tag instanceof Callback) {
                callback = (Callback)tag;
            }
        }
        // A layout change discards the old view after unregistering it, so createView builds one
        // for the new layout.
        if(adView != null && this.layout != layout) {
            nativeAd.unregisterView();
            if(callback != null) {
                callback.onAdRemoved(adPosition);
            }
            removeAdView();
            adView = null;
        }
        if (adView == null) {
            adView = nativeAd.createView(inflater, parentView, layout);
            this.layout = layout;
        } else {
            // The view is already in this container, so no re-adding is needed; the ad is only
            // told its view is attached.
            if (adView.getParent() == parentView) {
                nativeAd.onViewAttached(this.inflater.getContext(), adView);
                return false;
            } else {
                if(callback != null) {
                    callback.onAdRemoved(adPosition);
                }
                removeAdView();
            }
        }

        // Clearing the container first leaves the ad view as its only child.
        parentView.removeAllViews();
        parentView.addView(adView);
        nativeAd.onViewAttached(this.inflater.getContext(), adView);
        this.adPosition = adPosition;
        return true;
    }

    private ViewParent getAdParent() {
        return adView != null ? adView.getParent() : null;
    }

    private void removeAdView() {
        if (adView == null) return;
        final ViewParent parent = adView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
    }

    private void releaseAd() {
        if (nativeAd == null) return;
        nativeAd.unregisterView();
        nativeAd.destroy();
        nativeAd = null;
    }


    /**
     * Value passed to createView to choose the view's shape; a change between binds forces a new
     * view.
     */
    public enum Layout {
        SQUARE,
        PORTRAIT,
        COMBO,
    }

    /**
     * Set as the tag of a container view; told the position an ad view is leaving when bind moves
     * or rebuilds it.
     */
    public interface Callback {
        void onAdRemoved(int adPosition);

    }
}
