/*
 * Forwards a click on a category row to the group's listener, read at click time so a later
 * setOnItemClickListener still applies; with none set, the click is ignored.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

class SideCategoryGroup$CategoryViewHolder$1 implements View.OnClickListener {
    final SideCategoryGroup.CategoryViewHolder holder;

    final SideCategoryGroup group;

    SideCategoryGroup$CategoryViewHolder$1(SideCategoryGroup.CategoryViewHolder holder, SideCategoryGroup group) {
        this.holder = holder;
        this.group = group;
    }

    @Override
    public void onClick(View v) {
        if (this.holder.group.listener != null) {
            this.holder.group.listener.onItemClick(this.holder, v);
        }
    }

}
