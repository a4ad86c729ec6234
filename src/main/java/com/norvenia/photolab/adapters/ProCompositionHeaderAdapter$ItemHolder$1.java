/*
 * Forwards a click on the header's button to the click listener stored on the holder's adapter. It
 * passes the holder and the clicked view, and does nothing when no listener is set.
 */
package com.norvenia.photolab.adapters;

import android.view.View;

class ProCompositionHeaderAdapter$ItemHolder$1 implements View.OnClickListener {

    final ProCompositionHeaderAdapter.ItemHolder holder;
    final ProCompositionHeaderAdapter adapter;

    ProCompositionHeaderAdapter$ItemHolder$1(ProCompositionHeaderAdapter.ItemHolder holder, ProCompositionHeaderAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        // The listener is looked up at click time, not when the holder is built. A listener set
        // after the view was created is still used, and clearing it later makes clicks do nothing.
        if(this.holder.adapter.clickListener != null) {
            this.holder.adapter.clickListener.onItemClick(this.holder, view);
        }
    }

}
