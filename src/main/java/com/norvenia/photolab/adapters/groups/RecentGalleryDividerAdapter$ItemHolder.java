package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The layout root must be a TextView. The title comes from the Type and is set once.
 */
public class RecentGalleryDividerAdapter$ItemHolder extends RecyclerView.ViewHolder {

    public RecentGalleryDividerAdapter$ItemHolder(View itemView, RecentGalleryDividerAdapter$Type type) {
        super(itemView);
        ((TextView) itemView).setText(type.title);
    }
}
