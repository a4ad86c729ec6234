/*
 * Click listener on each thumbnail frame; it forwards the holder and the clicked view to the
 * adapter's itemClickListener.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

class CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder$1 implements View.OnClickListener {
    final CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder holder;
    final CropNRotateMultiFragment.ImageRecyclerViewAdapter adapter;

    CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder$1(CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder holder, CropNRotateMultiFragment.ImageRecyclerViewAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // The listener is read at click time, so one assigned after the holders were created still
        // gets clicks, and while it is null clicks are ignored.
        if (this.holder.adapter.itemClickListener != null) {
            this.holder.adapter.itemClickListener.onItemClick(this.holder, v);
        }

    }
}
