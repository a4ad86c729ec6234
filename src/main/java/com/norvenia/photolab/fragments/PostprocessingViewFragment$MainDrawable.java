package com.norvenia.photolab.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * A bitmap drawable that scales around a pivot, then shifts by it, so the main result lines up
 * with an image of another aspect ratio.
 */
public class PostprocessingViewFragment$MainDrawable extends BitmapDrawable {
    float scaleX;
    float scaleY;
    float pivotX;
    float pivotY;

    public PostprocessingViewFragment$MainDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        // Saving the canvas and restoring in finally keeps the transform from leaking into later
        // drawing, even if drawing throws.
        int restore = canvas.save();
        try {
            canvas.scale(this.scaleX, this.scaleY, this.pivotX, this.pivotY);
            canvas.translate(this.pivotX, this.pivotY);
            super.draw(canvas);
        } finally {
            canvas.restoreToCount(restore);
        }
    }
}
