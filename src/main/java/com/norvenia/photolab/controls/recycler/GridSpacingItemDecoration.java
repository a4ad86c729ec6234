/*
 * Splits a fixed spacing between neighbouring grid cells so that adjacent sides add up to that
 * spacing, and adds edge spacing above the first row and below the last. getItemOffsets resolves
 * the item's position and column and passes them to computeOffsets, which asks isFirstRow and
 * isLastRow. Subclasses override these hooks to change how rows and columns are found.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.photolab.utils.Utils;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    public static final String logTag = Utils.getTag(GridSpacingItemDecoration.class);

    protected final int spanCount;
    protected final int spacing;
    /**
     * Share of spacing each column gives up, spacing / spanCount.
     */
    protected final float spacingFraction;
    protected final boolean includeEdge;
    protected final int edgeSpacing;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int edgeSpacing) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.spacingFraction = spacing / (float) spanCount;
        this.includeEdge = includeEdge;
        this.edgeSpacing = edgeSpacing;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        // An item with no adapter position, such as one being removed, falls back to its layout
        // position; if that is also negative the offsets are left as they came in.
        if(position < 0) {
            RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
            if(holder != null){
                position = holder.getLayoutPosition();
            }
        }

        if(position < 0) return;
        final int column = getSpanIndex(parent, view, position);
        computeOffsets(rect, view, position, column, parent);
    }

    protected void computeOffsets(Rect rect, View view, int position, int column, RecyclerView parent) {
        if (rect == null || view == null || position < 0 || column < 0)  {
            return;
        }

        // With spacing 12 and 3 columns (fraction 4), no edge gives left/right of 0/8, 4/4 and
        // 8/0; with edges it gives 12/4, 8/8 and 4/12, so neighbouring sides always add up to 12.
        if (!includeEdge) {
            rect.left = Math.round(column * spacingFraction);
            rect.right = Math.round(spacing - (column + 1) * spacingFraction);
        } else {
            rect.left = Math.round(spacing - column * spacingFraction);
            rect.right = Math.round((column + 1) * spacingFraction);
        }

        // Each side then has the view's own padding taken off, but never drops below that padding.
        int padding = view.getPaddingLeft();
        rect.left = Math.max(rect.left - padding, padding);
        padding = view.getPaddingRight();
        rect.right = Math.max(rect.right - padding, padding);

        if (isFirstRow(parent, position)) {
            //top
            padding = view.getPaddingTop();
            rect.top = Math.max(edgeSpacing - padding, padding);
        }
        // The last row gets edgeSpacing below; other rows get spacing less the top padding.
        if (isLastRow(parent, position)) {
            //bottom
            rect.bottom = edgeSpacing;
        } else {
            rect.bottom = spacing - view.getPaddingTop();
        }
        padding = view.getPaddingBottom();
        rect.bottom = Math.max(rect.bottom - padding, padding);

    }

    protected int getSpanIndex(RecyclerView parent, View view, int position) {
        final ViewGroup.LayoutParams layoutParams = view == null ? null : view.getLayoutParams();
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            return ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else {
            // Outside a staggered grid the column is position modulo spanCount, which matches a
            // grid where every item takes one span.
            return position % spanCount;
        }
    }

    protected boolean isFirstRow(RecyclerView parent, int position) {
        return position < spanCount;
    }

    public boolean isLastRow(RecyclerView parent, int position) {
        final RecyclerView.Adapter adapter;
        if(parent == null || (adapter = parent.getAdapter()) == null) return false;

        int itemCount = adapter.getItemCount();

        // With spanCount 3, 7 items make the last row start at 6, 6 items at 3, and 2 items at 0.
        int lastRowItemCount = itemCount % spanCount;
        if(lastRowItemCount == 0) lastRowItemCount = Math.min(spanCount, itemCount);

        int lastRowStart = itemCount - lastRowItemCount;
        return position >= lastRowStart;
    }
}
