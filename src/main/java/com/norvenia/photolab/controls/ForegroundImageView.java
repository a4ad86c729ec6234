/*
 * An image view with a foreground drawable drawn over its content. When
 * Utils.supportsViewForeground() is true, the platform foreground is used. Otherwise the view
 * keeps its own drawable and reproduces the platform behaviour: the drawable gets this view as its
 * callback, follows the drawable state and the touch hotspot, is sized to the full view in
 * onMeasure and onSizeChanged, and is drawn after super.draw.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.norvenia.photolab.R;
import com.norvenia.photolab.utils.Utils;

public class ForegroundImageView extends AppCompatImageView {

    private Drawable foreground;

    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (Utils.supportsViewForeground()) {
            return;
        }
        // Index 0 of the styleable is read only on the fallback path.
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ForegroundImageView);
        final Drawable foreground = array.getDrawable(0);
        if (foreground != null) {
            setSupportForeground(foreground);
        }
        array.recycle();
    }

    public void setSupportForeground(Drawable drawable) {
        if (Utils.supportsViewForeground()) {
            setForeground(drawable);
            return;
        }

        // Setting the same drawable again is a no-op; a replaced drawable is detached and its
        // scheduled callbacks are cancelled, so it can no longer invalidate this view.
        if (foreground == drawable) {
            return;
        }

        if (foreground != null) {
            foreground.setCallback(null);
            unscheduleDrawable(foreground);
        }

        foreground = drawable;

        if (drawable != null) {
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }

        // requestLayout leads to onMeasure, which sets the new drawable's bounds to the view size.
        requestLayout();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets this view accept invalidation and scheduling requests that come from the
        // foreground.
        return super.verifyDrawable(who) || who == foreground;
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (foreground != null) {
            foreground.jumpToCurrentState();
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        if (foreground != null && foreground.isStateful()) {
            foreground.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (foreground != null) {
            foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (foreground != null) {
            foreground.setBounds(0, 0, w, h);
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (foreground != null) {
            foreground.draw(canvas);
        }
    }

    @TargetApi(21)
    @Override
    public void dispatchDrawableHotspotChanged(float x, float y) {
        // Below API 21 the whole call is ignored, including super.
        if (Utils.isApi21OrHigher()) {
            super.dispatchDrawableHotspotChanged(x, y);
            if (foreground != null) {
                foreground.setHotspot(x, y);
            }
        }
    }
}
