/*
 * Recent-items adapter whose cells are forced to a square of thumbnailSize. Holder creation goes
 * through createRecentHolder, so every new cell is resized. Each bind resizes the cell again
 * before the base class fills the holder.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;

public class PhotoChooserWebRecentAdapter extends PhotoChooserRecentAdapter {

    private final int thumbnailSize;

    public PhotoChooserWebRecentAdapter(Context context, int thumbnailSizeDp, Bundle savedInstanceState, OnItemClickListener itemClickListener, MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        super(context, savedInstanceState, itemClickListener, multiChoiceListener);
        this.thumbnailSize = thumbnailSizeDp;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Calls createRecentHolder directly, so every holder created here passes through the
        // resize below.
        return createRecentHolder(parent, viewType);
    }

    @Override
    public final RecentHolder createRecentHolder(final ViewGroup parent, int viewType) {
        final RecentHolder src = super.createRecentHolder(parent, viewType);
        applyThumbnailSize(src.itemView);
        return src;
    }

    @Override
    public final void bindRecentHolder(RecentHolder holder, int position, Cursor cursor) {
        // Applied on every bind and before the base bind, so reused holders keep the square size
        // too.
        applyThumbnailSize(holder.itemView);
        super.bindRecentHolder(holder, position, cursor);
    }

    /**
     * Sets width and height only when either differs, and leaves views without layout params
     * alone.
     */
    private void applyThumbnailSize(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && (layoutParams.width != thumbnailSize || layoutParams.height != thumbnailSize)) {
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            view.setLayoutParams(layoutParams);
        }
    }
}
