/*
 * Forwards a click on a side page row to its group's item click listener.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

class SidePageGroup$PageViewHolder$1 implements android.view.View.OnClickListener {
    final SidePageGroup.PageViewHolder holder;
    final SidePageGroup group;

    SidePageGroup$PageViewHolder$1(SidePageGroup.PageViewHolder holder, SidePageGroup group) {
        this.holder = holder;
        this.group = group;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // The listener is read on each click, so one set after the holder was built still applies;
        // while it is null the click is ignored.
        if (holder.group.itemClickListener != null) {
            holder.group.itemClickListener.onItemClick(holder, v);
        }
    }
}
