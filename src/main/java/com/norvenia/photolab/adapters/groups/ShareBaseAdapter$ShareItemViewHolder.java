package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;

/**
 * The share_item layout must provide android.R.id.icon and android.R.id.text1.
 */
class ShareBaseAdapter$ShareItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    /**
     * Static and volatile: one debounce timestamp for all share rows.
     */
    static volatile long lastClickTime = 0;

    public ShareBaseAdapter$ShareItemViewHolder(View itemView, final OnItemClickListener listener) {
        super(itemView);
        this.icon = (ImageView) itemView.findViewById(android.R.id.icon);
        this.title = (TextView) itemView.findViewById(android.R.id.text1);

        itemView.setOnClickListener(new ShareBaseAdapter$ShareItemViewHolder$1(this, listener));

    }

}
