/*
 * Draws a scrim drawable over the system window inset areas along the four edges of the layout. An
 * insets listener installed in the constructor records the insets in a Rect, tells an optional
 * InsetChangeListener, enables drawing only when there are insets and a scrim, and consumes the
 * insets. draw then paints the scrim after the children, and attaching and detaching set and clear
 * its drawable callback.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.norvenia.aiportraits.R;

/**
 * A layout that draws a scrim drawable in the window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    Drawable insetScrim;
    /**
     * Null until the first insets arrive; the same Rect is then updated in place and passed to the
     * listener, so a listener that keeps it sees later values.
     */
    Rect insets;

    ScrimInsetsFrameLayout.InsetChangeListener insetChangeListener;

    /**
     * Reused in draw so that no Rect is allocated on each frame.
     */
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context) {
        this(context, null);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 is the scrim; the default style resource applies when neither the XML nor
        // defStyleAttr sets it.
        final TypedArray array = context
                .obtainStyledAttributes(attrs, com.norvenia.photolab.R.styleable.ScrimInsetsFrameLayout, defStyleAttr,
                        R.style.Widget_Design_ScrimInsetsFrameLayout);
        insetScrim = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until insets arrive with a scrim present, so draw is skipped before
        // then.
        setWillNotDraw(true);

        // Store the window insets and redraw the scrim when they change
        ViewCompat.setOnApplyWindowInsetsListener(this,
                new androidx.core.view.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(View v,
                                                                  WindowInsetsCompat insets) {
                        if (ScrimInsetsFrameLayout.this.insets == null) {
                            ScrimInsetsFrameLayout.this.insets = new Rect();
                        } else {
                            // Unchanged insets return early with no listener call and no redraw,
                            // but they are still consumed.
                            if (ScrimInsetsFrameLayout.this.insets.left == insets.getSystemWindowInsetLeft() &&
                                    ScrimInsetsFrameLayout.this.insets.top == insets.getSystemWindowInsetTop() &&
                                    ScrimInsetsFrameLayout.this.insets.right == insets.getSystemWindowInsetRight() &&
                                    ScrimInsetsFrameLayout.this.insets.bottom == insets.getSystemWindowInsetBottom()){
                                return insets.consumeSystemWindowInsets();
                            }
                        }

                        ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

                        if(ScrimInsetsFrameLayout.this.insetChangeListener != null){
                            ScrimInsetsFrameLayout.this.insetChangeListener.onInsetsChanged(ScrimInsetsFrameLayout.this.insets);
                        }

                        setWillNotDraw(!insets.hasSystemWindowInsets()
                                || ScrimInsetsFrameLayout.this.insetScrim == null);
                        ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
                        // Consuming keeps the system window insets from being passed on to the
                        // children.
                        return insets.consumeSystemWindowInsets();
                    }
                });
    }

    public void setInsetChangeListener(InsetChangeListener listener){
        this.insetChangeListener = listener;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && insetScrim != null) {
            int sc = canvas.save();
            // Undoes the scroll offset, so the bands stay at the view's edges while its content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            insetScrim.setBounds(tempBounds);
            insetScrim.draw(canvas);
            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            insetScrim.setBounds(tempBounds);
            insetScrim.draw(canvas);
            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            insetScrim.setBounds(tempBounds);
            insetScrim.draw(canvas);
            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            insetScrim.setBounds(tempBounds);
            insetScrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetScrim != null) {
            // The callback lets an animated or stateful scrim invalidate this view; clearing it on
            // detach stops the drawable from calling into a detached view.
            insetScrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetScrim != null) {
            insetScrim.setCallback(null);
        }
    }

    /**
     * Receives the layout's own insets Rect after each change.
     */
    public interface InsetChangeListener {
        void onInsetsChanged(Rect insets);
    }
}
