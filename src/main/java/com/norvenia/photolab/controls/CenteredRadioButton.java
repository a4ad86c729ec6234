/*
 * Radio button that keeps its button drawable to itself and paints it in the middle of the view.
 * setButtonDrawable stores the drawable without handing it to the base class. The state and
 * hotspot overrides keep the drawable in step with the view, and onDraw centers it at its
 * intrinsic size after the normal drawing.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.norvenia.photolab.utils.Utils;

/**
 * Radio button that draws its button drawable centered in the view.
 */
public class CenteredRadioButton extends AppCompatRadioButton {
    private Drawable buttonDrawable;

    public CenteredRadioButton(Context context) {
        super(context);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        buttonDrawable = d;
        // Syncs the new drawable's state at once so it shows the current checked state before the
        // next change.
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            buttonDrawable.setState(getDrawableState());
            // Redraws because this class paints the drawable in onDraw, not the base class.
            invalidate();
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // setHotspot needs API 21, hence the version check.
        if (Utils.isLollipopPlus() && buttonDrawable != null) {
            buttonDrawable.setHotspot(x, y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final Drawable buttonDrawable = this.buttonDrawable;
        if (buttonDrawable != null) {
            final int height = buttonDrawable.getIntrinsicHeight();
            final int width = buttonDrawable.getIntrinsicWidth();

            // Halving with a shift centers the drawable; for example, a 100-pixel-wide view and a
            // 40-pixel drawable give x = 30.
            int x = (getWidth() - width) >> 1;
            int y = (getHeight() - height) >> 1;

            buttonDrawable.setBounds(x, y, x + width, y + height);
            buttonDrawable.draw(canvas);
        }
    }
}
