/*
 * Forwards a click on the about row to the group's listener, which is read at click time; with
 * none set, the click is ignored.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

class SideAboutGroup$ItemHolder$1 implements View.OnClickListener {
    final SideAboutGroup.ItemHolder holder;

    final SideAboutGroup group;

    SideAboutGroup$ItemHolder$1(SideAboutGroup.ItemHolder holder, SideAboutGroup group) {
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
