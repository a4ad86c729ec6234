/*
 * Extends grid spacing to full-span rows: items the FullSpanGridLayoutManager marks full-span get
 * offsets of their own, and the column, first-row and last-row checks count positions from the
 * nearest full-span row. Each method casts the parent's layout manager to
 * FullSpanGridLayoutManager, so the parent must use that manager.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public class FullSpanGridSpacingItemDecoration extends GridSpacingItemDecoration {

    public static final String logTag = Utils.getTag(FullSpanGridSpacingItemDecoration.class);

    /**
     * Whether full-span items get side offsets at all; when false both sides are 0.
     */
    private final boolean includeEdge2;

    public FullSpanGridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge, int edgeSpacing, boolean includeEdge2) {
        super(spanCount, spacing, includeEdge, edgeSpacing);
        this.includeEdge2 = includeEdge2;
    }

    @Override
    public void computeOffsets(Rect rect, View view, int position, int column, RecyclerView parent) {
        if (position < 0) return;
        if (parent == null) {
            super.computeOffsets(rect, view, position, column, parent);
            return;
        }
        FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if (layoutManager == null || !layoutManager.isFullSpan(position)) {
            super.computeOffsets(rect, view, position, column, parent);
            return;
        }

        // A stored rectangle is copied as the complete offsets for that row.
        final Rect fullSpanRect = layoutManager.fullSpanRects.get(position);
        if (fullSpanRect != null) {
            rect.set(fullSpanRect);
            return;
        }

        if (view == null) {
            super.computeOffsets(rect, null, position, column, parent);
            return;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        if(adapter == null){
            super.computeOffsets(rect, view, position, column, parent);
            return;
        }

        // With includeEdge2 set, each side gets spacing (only when includeEdge is set, else 0)
        // less the view's padding, never below that padding.
        if (!includeEdge2) {
            rect.left = rect.right = 0;
        } else {
            rect.left = rect.right = includeEdge ? spacing : 0;
            int padding = view.getPaddingLeft();
            rect.left = Math.max(rect.left - padding, padding);
            padding = view.getPaddingRight();
            rect.right = Math.max(rect.right - padding, padding);
        }

        // Only position 0 gets a top offset; other full-span rows keep the top value the rect came
        // in with.
        if(position == 0) {
            //top
            int padding = view.getPaddingTop();
            rect.top = Math.max(edgeSpacing - padding, padding);
        }
        if(position == adapter.getItemCount() - 1){
            //bottom
            rect.bottom = edgeSpacing;
        } else {
            // Between rows the bottom is spacing less the top padding; the next step then
            // subtracts the bottom padding without going under it, so spacing 16 with both
            // paddings 4 gives 8.
            rect.bottom = spacing - view.getPaddingTop();
        }
        int padding = view.getPaddingBottom();
        rect.bottom = Math.max(rect.bottom - padding, padding);
    }

    @Override
    protected int getSpanIndex(RecyclerView parent, View view, int position) {
        if (parent == null) return super.getSpanIndex(parent, view, position);
        FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if(layoutManager == null) return super.getSpanIndex(parent, view, position);

        // Columns restart after the nearest full-span row before this position: full-span rows at
        // 0 and 5 with spanCount 3 put position 7 in column (7 - 5 - 1) % 3 = 1.
        int nearestFullSpanPosition = -1;
        for (Integer fullSpanPosition : layoutManager.getFullSpanPositions()) {
            if (fullSpanPosition < position && fullSpanPosition > nearestFullSpanPosition) {
                nearestFullSpanPosition = fullSpanPosition;
            }
        }

        if(nearestFullSpanPosition >= 0){
            return (position - nearestFullSpanPosition - 1) % spanCount;
        }

        return super.getSpanIndex(parent, view, position);
    }

    @Override
    protected boolean isFirstRow(RecyclerView parent, int position) {
        if (!super.isFirstRow(parent, position)) return false;
        if (parent == null) return true;
        FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if(layoutManager == null) return true;

        // Beyond the base check, a full-span item at any earlier position below spanCount makes
        // this one not first-row: with spanCount 3 and position 0 full-span, position 1 is not
        // first-row while position 0 itself is.
        int max = Math.min(spanCount, position) - 1;
        for (int i = max; i >= 0; i--) {
            if (layoutManager.isFullSpan(i)) return false;
        }

        return true;
    }

    @Override
    public boolean isLastRow(RecyclerView parent, int position) {
        if(parent == null)  {
            Log.e(logTag, "isLastRow() -> parent = null");
            return false;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        if(adapter == null){
            Log.e(logTag, "isLastRow() -> parent.getAdapter() = null");
            return false;
        }

        int itemCount = adapter.getItemCount();
        if(position == itemCount - 1){
            return true;
        }

        FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) parent.getLayoutManager();
        if(layoutManager == null) {
            Log.e(logTag, "isLastRow() -> parent.getLayoutManager() = null");
            return false;
        }

        // Full-span rows before this position are counted and taken out of itemCount when sizing
        // the last row.
        int fullSpanCount = 0;
        for(int fullSpanPosition : layoutManager.getFullSpanPositions()){
            if(fullSpanPosition < position) fullSpanCount++;
        }

        // With itemCount 10, spanCount 3 and only position 0 full-span, a query for position 8
        // gives (10 - 1) % 3 = 0, so the last row holds 3 items starting at 7, matching rows 1-3,
        // 4-6 and 7-9.
        int lastRowItemCount = (itemCount - fullSpanCount) % spanCount;
        if(lastRowItemCount == 0) lastRowItemCount = Math.min(spanCount, itemCount);

        int lastRowStart = itemCount - lastRowItemCount;

        if(position < lastRowStart) return false;

        // A full-span item inside the last row's range splits it, and only positions from that
        // item on count as last row.
        for (int i = itemCount - 2; i > lastRowStart; i--) {
            if(layoutManager.isFullSpan(i)){
                return position >= i;
            }
        }

        return true;
    }

}
