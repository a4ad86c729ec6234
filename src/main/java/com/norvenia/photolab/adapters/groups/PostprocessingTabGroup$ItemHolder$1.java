/*
 * Forwards a tap on a postprocessing tab row to the item click listener given at creation. It
 * passes the row's holder and the clicked view, so the listener can tell which tab was tapped.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

import com.norvenia.photolab.adapters.OnItemClickListener;

class PostprocessingTabGroup$ItemHolder$1 implements View.OnClickListener {
    final PostprocessingTabGroup.ItemHolder holder;

    PostprocessingTabGroup$ItemHolder$1(PostprocessingTabGroup.ItemHolder holder, PostprocessingTabGroup group, OnItemClickListener listener) {
        this.holder = holder;
        this.group = group;
        this.listener = listener;
    }

    final PostprocessingTabGroup group;
    final OnItemClickListener listener;

    @Override
    public void onClick(View v) {
        listener.onItemClick(holder, v);
    }
}
