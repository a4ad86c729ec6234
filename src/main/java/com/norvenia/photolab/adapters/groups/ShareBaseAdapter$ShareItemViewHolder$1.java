/*
 * Click handler for share rows: it drops clicks that come within a second of the last accepted one
 * and forwards the rest to the adapter's OnItemClickListener.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

import com.norvenia.photolab.adapters.OnItemClickListener;

class ShareBaseAdapter$ShareItemViewHolder$1 implements View.OnClickListener {

    final ShareBaseAdapter.ShareItemViewHolder holder;

    final OnItemClickListener listener;

    ShareBaseAdapter$ShareItemViewHolder$1(ShareBaseAdapter.ShareItemViewHolder holder, OnItemClickListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {

        long now = System.currentTimeMillis();

        // ignore clicks within a second of the previous one
        if(now  - ShareBaseAdapter.ShareItemViewHolder.lastClickTime < 1000) {

            return;

        }

        // Only accepted clicks move the shared timestamp: accepted at 5000 ms, a click at 5600 is
        // dropped, one at 6000 passes.
        ShareBaseAdapter.ShareItemViewHolder.lastClickTime = now;

        listener.onItemClick(this.holder, v);

    }

}
