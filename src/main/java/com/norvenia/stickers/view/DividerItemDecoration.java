/*
 * Draws a one-line separator under each visible RecyclerView row and reserves space for it below
 * every item. The constructor sets up the paint, getItemOffsets adds the bottom gap, and onDraw
 * strokes a line across the list at each child's lower edge.
 */
package com.norvenia.stickers.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight, insetStart;
    private int color;
    private Paint paint;

    public DividerItemDecoration() {
        dividerHeight = 1;
        insetStart = 0;
        color = 0xFFDADADA;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        // The stroke width is 1 dp converted with the system display metrics, so at density 3 it
        // is 3 px, while getItemOffsets reserves dividerHeight raw pixels.
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1f, Resources.getSystem().getDisplayMetrics()));
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);
        final int dividerLeft = parent.getPaddingLeft() + insetStart;
        final int dividerRight = parent.getWidth() - parent.getPaddingRight();
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final RecyclerView.LayoutParams childParams;
            final View child = parent.getChildAt(i);
            childParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The line sits below the child's bottom margin, so the margin stays above the divider
            // rather than under it.
            float dividerTop = child.getBottom() + childParams.bottomMargin;
            canvas.drawLine(dividerLeft, dividerTop, dividerRight, dividerTop, paint);
        }
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        outRect.bottom = dividerHeight;
    }
}
