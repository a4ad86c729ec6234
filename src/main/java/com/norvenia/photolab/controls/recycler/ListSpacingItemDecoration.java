package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing for a linear list: spacing between neighbouring items, and the edge values around the
 * whole list. In a vertical list top goes before the first item and bottom after the last, while
 * left and right go beside every item; a horizontal list swaps the roles.
 */
public class ListSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public ListSpacingItemDecoration(int spacing) {
        this(spacing, 0, 0, 0, 0);
    }

    public ListSpacingItemDecoration(int spacing, int left, int top, int right, int bottom) {
        this.spacing = spacing;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
        }
        if (position == RecyclerView.NO_POSITION) return;

        final RecyclerView.Adapter adapter = parent.getAdapter();
        final int itemCount = adapter != null ? adapter.getItemCount() : 0;
        final boolean first = position == 0;
        final boolean last = position == itemCount - 1;

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        final boolean horizontal = layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).getOrientation() == RecyclerView.HORIZONTAL;

        if (horizontal) {
            rect.left = first ? left : spacing;
            rect.right = last ? right : 0;
            rect.top = top;
            rect.bottom = bottom;
        } else {
            rect.top = first ? top : spacing;
            rect.bottom = last ? bottom : 0;
            rect.left = left;
            rect.right = right;
        }
    }
}
