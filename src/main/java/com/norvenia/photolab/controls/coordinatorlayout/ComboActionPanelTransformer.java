/*
 * Animates a panel and its footer between a collapsed and an expanded look, driven by a single
 * progress value. The progress sets the panel's background shade, the height of both views, their
 * vertical and horizontal shifts, and the tint of the texts and icons. setProgress stores its
 * inputs together with the panel's current width, and calls applyProgress only when one of them
 * has changed. applyProgress then recomputes everything from that stored state, so it can also be
 * called directly to repaint, for example after the checked state flips.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.animation.ArgbEvaluator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

public class ComboActionPanelTransformer {
    /**
     * One evaluator is shared by every instance and used for all of the colour blends below.
     */
    private final static ArgbEvaluator evaluator = new ArgbEvaluator();
    private View panelView;
    private CheckedTextView checkedView;
    private TextView titleView;
    private TextView subtitleView;
    private View footerView;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private Drawable checkIcon;
    private int collapsedHeight;
    private int expandedHeight;
    private Interpolator interpolator;
    /**
     * progress, maxOffsetX, lastWidth and mirrored hold the last applied inputs, so setProgress
     * can skip repeated calls that would change nothing.
     */
    private float progress;
    private float maxOffsetX;
    private int lastWidth;
    private boolean mirrored;

    public final void setAlpha(float alpha) {
        panelView.setAlpha(alpha);
        footerView.setAlpha(alpha);
    }

    /**
     * The panel width is part of the check because the horizontal clamp in applyProgress depends
     * on it, so a relayout at the same progress still repositions the views.
     */
    public final void setProgress(float progress, float maxOffsetX, boolean mirrored) {
        if (this.progress != progress
                || this.maxOffsetX != maxOffsetX
                || lastWidth != panelView.getWidth()
                || this.mirrored != mirrored) {
            this.progress = progress;
            this.maxOffsetX = maxOffsetX;
            this.mirrored = mirrored;
            lastWidth = panelView.getWidth();
            applyProgress();
        }
    }

    public final void applyProgress() {
        // Progress is clamped to 0..1 before interpolation, so 1.3 is treated as 1 and -0.2 as 0.
        float expandProgress = interpolator.getInterpolation(progress < 0 ? 0 : (progress > 1 ? 1 : progress));
        panelView.setBackgroundColor((Integer) evaluator.evaluate(expandProgress, 0x66000000, 0x00000000));

        ViewGroup.LayoutParams params = panelView.getLayoutParams();
        ViewGroup.LayoutParams footerParams = footerView.getLayoutParams();
        // The height switches to expandedHeight only at exactly full expansion; every fraction
        // below 1 keeps collapsedHeight.
        int height = (expandProgress == 1.0f) ? expandedHeight : collapsedHeight;
        // Layout params are reassigned only on a real change, which avoids requesting a layout on
        // every animation frame.
        if (params.height != height) {
            params.height = height;
            panelView.setLayoutParams(params);
        }

        if (footerParams.height != height) {
            footerParams.height = height;
            footerView.setLayoutParams(footerParams);
        }

        // For example, with collapsed 100, expanded 300 and progress 0.5 the shift is -50; at 1
        // the height jumps to 300 and the shift returns to 0.
        float translationY = (expandProgress == 1.0f ? 0 : (collapsedHeight - expandedHeight) * expandProgress / 2);

        panelView.setTranslationY(translationY);
        footerView.setTranslationY(translationY);

        // The offset shrinks linearly as the panel expands: with maxOffsetX 200 and progress 0.25
        // it is 150.
        float translationX = (maxOffsetX * (1 - expandProgress));

        // Without a measured parent the horizontal shift is effectively unbounded
        float panelSpace = Integer.MAX_VALUE;
        ViewParent parent = panelView.getParent();
        if (parent instanceof View) {
            int containerWidth = ((View) parent).getWidth();
            if (containerWidth > 0) {
                panelSpace = containerWidth - panelView.getWidth();
            }
        }

        // With a 1080-wide container and a 900-wide panel the limit is 180, so a computed shift of
        // 200 becomes 180.
        panelView.setTranslationX(Math.min(panelSpace, translationX));
        // Unless mirrored, the footer moves the same distance in the opposite direction; when
        // mirrored its X translation is left untouched.
        if (!mirrored) {
            footerView.setTranslationX(-Math.min(panelSpace, translationX));
        }

        int color = (Integer) evaluator.evaluate(expandProgress, Color.WHITE, 0xFF3F3F3F);
        int accentColor = color;
        // The check icon takes the orange accent only while checked; otherwise it uses the same
        // white-to-grey colour as the text.
        if (checkedView.isChecked()) {
            accentColor = (Integer) evaluator.evaluate(expandProgress, Color.WHITE, 0xFFFC4700);
        }

        titleView.setTextColor(color);
        subtitleView.setTextColor(color);
        checkedView.setTextColor(color);

        DrawableCompat.setTint(leftIcon, color);
        DrawableCompat.setTint(rightIcon, color);
        DrawableCompat.setTint(checkIcon, accentColor);
    }
}
