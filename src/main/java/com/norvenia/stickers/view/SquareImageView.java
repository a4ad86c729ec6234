/*
 * Image view that measures itself as a square whose side is the smaller of the two default sizes,
 * falling back to the height when either is zero and the width is not larger.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A {@link ImageView} that draws itself fit to the smallest filing side
 */
public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(),widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(),heightMeasureSpec);
        // With 300 by 500 the side is 300; with width 0 and height 400 it is 400.
        if(width > 0 && height > 0) {
            width = Math.min(width, height);
        } else if (width <= height) {
            width = height;
        }
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the width as the new height too, keeping the reported size square.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
