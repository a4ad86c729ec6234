/*
 * Drives an animated zoom. On each animator frame it blends the zoom matrix's scale and
 * translation between a start and an end set of values by the animated fraction. It then rebuilds
 * the view's combined, inverse and visible-rect state from the result and schedules a redraw.
 */
package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

import androidx.core.view.ViewCompat;

class StickersImageView$10 implements ValueAnimator.AnimatorUpdateListener {
    final StickersImageView view;
    final float[] values;
    final float[] startValues;
    final float[] endValues;

    StickersImageView$10(StickersImageView view, float[] values, float[] startValues, float[] endValues) {
        this.view = view;
        this.values = values;
        this.startValues = startValues;
        this.endValues = endValues;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // With an animated value of 0.5, a start scale of 1 and an end scale of 3, index 0 becomes
        // 1 + (3 - 1) * 0.5 = 2. The other entries of values keep whatever they already held, so
        // values must already carry the rest of the matrix.
        float value = ((Float) animator.getAnimatedValue()).floatValue();
        // Interpolates translation (indices 2, 5) and scale (indices 0, 4) of the zoom matrix.
        values[2] = startValues[2] + ((endValues[2] - startValues[2]) * value);
        values[5] = startValues[5] + ((endValues[5] - startValues[5]) * value);
        values[0] = startValues[0] + ((endValues[0] - startValues[0]) * value);
        values[4] = startValues[4] + (value * (endValues[4] - startValues[4]));
        view.zoomMatrix.setValues(values);
        // combinedMatrix must be rebuilt first, because the inverse and visibleRect below are both
        // derived from it.
        view.combinedMatrix.setConcat(view.baseMatrix, view.zoomMatrix);
        view.combinedMatrix.invert(view.inverseMatrix);
        view.combinedMatrix.mapRect(view.visibleRect, StickersImageView.UNIT_RECT);
        view.resetClipMatrices();
        ViewCompat.postInvalidateOnAnimation(view);
        view.updateZoomValues();
    }
}
