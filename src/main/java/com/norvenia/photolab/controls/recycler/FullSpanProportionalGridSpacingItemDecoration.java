/*
 * After the full-span spacing offsets are set, gives each regular grid item a height equal to its
 * column width times scale, which the constructor fixes at 1, so regular items come out square.
 * Full-span items keep their height.
 */
package com.norvenia.photolab.controls.recycler;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class FullSpanProportionalGridSpacingItemDecoration extends FullSpanGridSpacingItemDecoration {

    // item height as a multiple of the item width
    private final float scale;

    public FullSpanProportionalGridSpacingItemDecoration(int spanCount, int spacing, int edgeSpacing) {
        // Both edge flags are false, so full-span items get no side offsets and column widths
        // reserve no outer spacing.
        super(spanCount, spacing, false, edgeSpacing, false);
        this.scale = 1.0f;
    }

    @Override
    public final void computeOffsets(Rect rect, View view, int position, int column, RecyclerView parent) {
        super.computeOffsets(rect, view, position, column, parent);
        if(view == null) return;
        int itemHeight = 0;

        float itemWidth = 0;
        if (parent != null) {
            FullSpanGridLayoutManager layoutManager = (FullSpanGridLayoutManager) parent.getLayoutManager();
            if(layoutManager != null && !layoutManager.isFullSpan(position)) {
                int parentWidth = parent.getWidth();
                if (parentWidth > 0) {

                    if (view.getLayoutParams() != null) {
                        final int space = includeEdge ? spacing << 1 : 0;
                        // Integer division happens before the float conversion: parentWidth 1080,
                        // spacing 12 and spanCount 3 give (1080 + 12) / 3 - 12 = 352.
                        itemWidth = (parentWidth - space + spacing) / spanCount - spacing;
                    }

                }
            }
        }

        itemHeight = itemWidth <= 0 ? 0 : (int) Math.abs(itemWidth * this.scale);

        if(itemHeight > 0){
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if(layoutParams != null) {
                // The layout params are rewritten each time offsets are computed, so the height
                // follows changes in parent width.
                layoutParams.height = itemHeight;
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
