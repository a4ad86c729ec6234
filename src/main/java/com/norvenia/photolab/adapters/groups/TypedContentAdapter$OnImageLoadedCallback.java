package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

public interface TypedContentAdapter$OnImageLoadedCallback {
    /**
     * preview is true for result-image loads and false for long-press original loads.
     */
    void onImageLoaded(RecyclerView.ViewHolder holder, long itemId, boolean preview);
}
