/*
 * Handles a tap on the repost header text. The listener is read from the adapter on each tap, so a
 * listener set after the holder was created still applies. With no listener set, the tap does
 * nothing.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;

class RepostHeaderAdapter$ItemHolder$1 implements View.OnClickListener
{
    final RepostHeaderAdapter.ItemHolder holder;

    RepostHeaderAdapter$ItemHolder$1(RepostHeaderAdapter.ItemHolder holder, RepostHeaderAdapter adapter)
    {
        this.holder = holder;
        this.adapter = adapter;
    }

    final RepostHeaderAdapter adapter;

    @Override
    public void onClick(View v)
    {
        if (this.holder.adapter.itemClickListener != null)
        {
            this.holder.adapter.itemClickListener.onItemClick(this.holder, v);
        }
    }
}
