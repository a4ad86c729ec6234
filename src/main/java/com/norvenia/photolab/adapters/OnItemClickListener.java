/*
 * Callback receiving a tapped row's holder and view; the nested variant adds long clicks,
 * returning whether handled.
 */
package com.norvenia.photolab.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface OnItemClickListener {
    public void onItemClick(RecyclerView.ViewHolder holder, View v);

    interface OnItemLongClickListener extends OnItemClickListener {
        public boolean onItemLongClick(RecyclerView.ViewHolder holder, View v);
    }
}
