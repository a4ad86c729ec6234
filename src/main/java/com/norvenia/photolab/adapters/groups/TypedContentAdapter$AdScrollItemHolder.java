package com.norvenia.photolab.adapters.groups;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.ads.AdCellHolder$Callback;
import com.norvenia.photolab.ads.AdScrollHolder;
import com.norvenia.photolab.models.AdScrollModel;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.models.TypedContent;

/**
 * Horizontal-scroll ad slot with the same three states as AdItemHolder: live scroll, progress or
 * fallback banner.
 */
public class TypedContentAdapter$AdScrollItemHolder extends TypedContentAdapter$ItemHolder {
    private final int adSize;
    public final View progressView;
    public final View primaryView;
    public final ViewGroup adContainer;
    public final boolean fillWidth;
    private final LayoutInflater inflater;
    final TypedContentAdapter parentAdapter;
    /**
     * Unlike AdItemHolder, this callback does not catch exceptions, so a failing show propagates
     * to the caller.
     */
    private final AdCellHolder$Callback adCallback = new AdCellHolder$Callback() {
        @Override
        public void onAdRemoved(int position) {
            if (position == parentAdapter.visibleAdPosition) {
                showAd();
            } else {
                showProgress();
            }
        }
    };

    public TypedContentAdapter$AdScrollItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, boolean fillWidth) {
        super(adapter, inflater.inflate(R.layout.ad_scroll_item, parent, false));
        this.parentAdapter = adapter;
        this.inflater = inflater;
        this.fillWidth = fillWidth;
        View v = this.itemView;
        this.progressView = v.findViewById(android.R.id.progress);
        this.primaryView = v.findViewById(android.R.id.primary);
        this.adContainer = (ViewGroup)v.findViewById(android.R.id.content);
        // Only button1 inside the banner is clickable, and it reacts only while the banner is
        // visible.
        this.primaryView.findViewById(android.R.id.button1).setOnClickListener(this);
        // The side margins use the grid edge that matches the parent: effect grid edge when
        // filling the width, group grid edge otherwise. The same params (MATCH_PARENT both ways)
        // go to both the progress view and the banner.
        int margins = adapter.context.getResources().getDimensionPixelSize(this.fillWidth ? R.dimen.effect_grid_edge : R.dimen.group_grid_edge);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -1);
        lp.rightMargin = margins;
        lp.leftMargin = margins;
        this.progressView.setLayoutParams(lp);
        this.primaryView.setLayoutParams(lp);
        this.adSize = AdScrollHolder.nextScrollImage();
    }

    @Override
    public void onClick(View view) {
        if (this.primaryView.getVisibility() == View.VISIBLE && parentAdapter.itemClickListener != null) {
            parentAdapter.itemClickListener.onItemClick(this, view);
        }
    }

    void showAd() {
        this.primaryView.setVisibility(View.VISIBLE);
        this.adContainer.setVisibility(View.GONE);
        this.progressView.setVisibility(View.GONE);
        AdCellHolder.loadBannerImage(parentAdapter.context, this.adSize, this.primaryView);
    }

    void showProgress() {
        this.primaryView.setVisibility(View.GONE);
        this.adContainer.setVisibility(View.GONE);
        this.progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void bind(@NonNull TypedContent item, int position) {
        final AdScrollModel ad = (AdScrollModel)item;
        AdSource adSource = ad.adSource;

        // An invalid source never reaches the fetcher and always shows the banner.
        if (!adSource.isValid()) {
            showAd();
            return;
        }

        if (parentAdapter.adFetcher == null) {
            return;
        }

        parentAdapter.adPositions.get(position);
        // Unlike single ad cells, a scroll is requested without a per-source rank.
        AdScrollHolder scroll = parentAdapter.adFetcher.obtainScrollAd(adSource, this.adContainer, parentAdapter.visibleAdPosition);

        // No scroll yet: a recorded load failure shows the banner, otherwise progress shows until
        // the ads update.
        if (scroll == null) {
            if (parentAdapter.adFetcher.hasLoadFailures(adSource)) {
                showAd();
            } else {
                showProgress();
            }
            return;
        }

        // The callback goes on the container tag before attaching. Any exception falls back to the
        // banner.
        try {
            this.adContainer.setTag(this.adCallback);
            scroll.attachView(this.inflater, this.adContainer, this.fillWidth, parentAdapter.visibleAdPosition);
            this.adContainer.setVisibility(View.VISIBLE);
            this.primaryView.setVisibility(View.GONE);
            this.progressView.setVisibility(View.GONE);
        } catch (Throwable e) {
            e.printStackTrace();
            showAd();
        }
    }
}
