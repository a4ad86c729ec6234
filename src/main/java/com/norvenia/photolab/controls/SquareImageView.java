/*
 * An image view that measures and sizes itself as a square, with the side taken from the measure
 * specs.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends ForegroundImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Make sure that view is always a square
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // When both sides are positive the smaller wins, so 500x300 becomes 300x300; when one is 0
        // the other is used, so 0x300 becomes 300x300. super.onMeasure is never called, so the
        // image's own size plays no part.
        if(width > 0 && height > 0){
            width = Math.min(width, height);
        } else {
            width = Math.max(width, height);
        }
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Make sure that view is always a square
        super.onSizeChanged(w, w, oldw, oldh);
    }

}
