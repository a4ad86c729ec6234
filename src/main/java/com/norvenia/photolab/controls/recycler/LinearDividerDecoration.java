package com.norvenia.photolab.controls.recycler;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider over the leading edge (top in a vertical list, left in a horizontal one) of
 * every item except the first. No space is reserved for it. Subclasses choose the items through
 * drawDivider.
 */
public class LinearDividerDecoration extends RecyclerView.ItemDecoration {
    private final int orientation;
    private final Drawable divider;

    public LinearDividerDecoration(int orientation, Drawable divider) {
        this.orientation = orientation;
        this.divider = divider;
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) return;
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position == 0) continue;
            final int left = child.getLeft() + Math.round(child.getTranslationX());
            final int top = child.getTop() + Math.round(child.getTranslationY());
            if (orientation == RecyclerView.VERTICAL) {
                divider.setBounds(parent.getPaddingLeft(), top,
                        parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                divider.setBounds(left, parent.getPaddingTop(),
                        left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            drawDivider(canvas, divider, position);
        }
    }

    /**
     * Draws the divider, already placed at the leading edge of the item at position.
     */
    public void drawDivider(Canvas canvas, Drawable divider, int position) {
        divider.draw(canvas);
    }
}
