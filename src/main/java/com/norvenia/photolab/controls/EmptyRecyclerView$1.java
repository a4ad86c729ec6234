/*
 * Adapter observer that makes EmptyRecyclerView re-check its empty view after a full change, an
 * insertion or a removal; moves and in-place item changes don't trigger it.
 */
package com.norvenia.photolab.controls;

import androidx.recyclerview.widget.RecyclerView;

class EmptyRecyclerView$1
        extends RecyclerView.AdapterDataObserver {
    final EmptyRecyclerView view;

    EmptyRecyclerView$1(EmptyRecyclerView view) {
        super();
        this.view = view;
    }

    @Override
    public final void onChanged() {
        this.view.updateEmptyView();
    }

    @Override
    public final void onItemRangeInserted(int positionStart, int itemCount) {
        this.view.updateEmptyView();
    }

    @Override
    public final void onItemRangeRemoved(int positionStart, int itemCount) {
        this.view.updateEmptyView();
    }
}
