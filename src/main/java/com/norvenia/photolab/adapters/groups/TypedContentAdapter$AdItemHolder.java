package com.norvenia.photolab.adapters.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.AdCellHolder$Callback;
import com.norvenia.photolab.ads.AdCellHolder$Layout;
import com.norvenia.photolab.models.AdModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.TypedContent;

/**
 * Cell for one ad slot. It shows one of three views: the live ad, a progress view, or a fallback
 * banner (primaryView). The banner is chosen once per holder, so a recycled holder keeps the same
 * banner.
 */
public class TypedContentAdapter$AdItemHolder extends TypedContentAdapter$ItemHolder {
    private final Pair<Integer, Integer> adSize;
    public final View progressView;
    public final View primaryView;
    public final ViewGroup adContainer;
    public final AdCellHolder$Layout layout;
    private final LayoutInflater inflater;
    final TypedContentAdapter parentAdapter;
    /**
     * When the fetcher removes an ad, the visible ad position falls back to the banner and other
     * positions wait behind progress.
     */
    private final AdCellHolder$Callback adCallback = new AdCellHolder$Callback() {
        @Override
        public void onAdRemoved(int position) {
            try {
                if (position == parentAdapter.visibleAdPosition) {
                    showAd();
                } else {
                    showProgress();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    public TypedContentAdapter$AdItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, AdCellHolder$Layout layout, @LayoutRes int layoutId) {
        // Uses the marker constructor, so ad cells get no multi-choice selection views.
        super(adapter, inflater.inflate(layoutId, parent, false), (byte)0);
        this.parentAdapter = adapter;
        this.inflater = inflater;
        this.layout = layout;
        View v = this.itemView;
        this.progressView = v.findViewById(android.R.id.progress);
        this.primaryView = v.findViewById(android.R.id.primary);
        this.primaryView.setOnClickListener(this);
        this.adContainer = (ViewGroup)v.findViewById(android.R.id.content);
        // first is the banner image and second is a color int, used only by COMBO as the banner
        // background.
        this.adSize = this.layout == AdCellHolder$Layout.PORTRAIT ? AdCellHolder.nextCategoryBanner() : AdCellHolder.nextEffectBanner();
    }

    @Override
    public void onClick(View view) {
        // Clicks count only while the fallback banner is showing, not over a live ad or the
        // progress view.
        if (this.primaryView.getVisibility() == View.VISIBLE && parentAdapter.itemClickListener != null) {
            parentAdapter.itemClickListener.onItemClick(this, view);
        }
    }

    void showAd() {
        this.primaryView.setVisibility(View.VISIBLE);
        this.adContainer.setVisibility(View.GONE);
        this.progressView.setVisibility(View.GONE);
        if (this.layout != AdCellHolder$Layout.SQUARE) {
            if (this.layout == AdCellHolder$Layout.COMBO) {
                this.primaryView.setBackgroundColor(this.adSize.second);
            }
        }
        AdCellHolder.loadBannerImage(parentAdapter.context, this.adSize.first, this.primaryView);
    }

    void showProgress() {
        this.primaryView.setVisibility(View.GONE);
        this.adContainer.setVisibility(View.GONE);
        this.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(@NonNull TypedContent item, int position) {
        final AdModel ad = (AdModel)item;
        AdSource adSource = ad.adSource;

        // An invalid source never asks the fetcher and always shows the banner.
        if (!adSource.isValid()) {
            showAd();
            return;
        }

        if (parentAdapter.adFetcher == null) {
            return;
        }

        // adPositions gives this ad's 0-based rank among ads of the same source. Ads of one source
        // at indices 2 and 7 get 0 and 1. An index that was never recorded reads as 0.
        AdCellHolder cell = parentAdapter.adFetcher.obtainCell(adSource, this.adContainer, parentAdapter.visibleAdPosition, parentAdapter.adPositions.get(position));

        // No cell yet: a recorded load failure shows the banner, otherwise progress shows until an
        // update rebinds.
        if (cell == null) {
            if (parentAdapter.adFetcher.hasLoadFailures(adSource)) {
                showAd();
            } else {
                showProgress();
            }
            return;
        }

        // The callback goes on the container tag before binding. Any failure while attaching falls
        // back to the banner.
        try {
            this.adContainer.setTag(this.adCallback);
            cell.bind(this.inflater, this.adContainer, this.layout, parentAdapter.visibleAdPosition);
            this.adContainer.setVisibility(View.VISIBLE);
            this.primaryView.setVisibility(View.GONE);
            this.progressView.setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
            showAd();
        }
    }
}
