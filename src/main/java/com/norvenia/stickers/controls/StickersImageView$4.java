/*
 * Animator update listener that redraws the host view with invalidate on every frame of the
 * animation it is attached to.
 */
package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

class StickersImageView$4 implements ValueAnimator.AnimatorUpdateListener {
    final StickersImageView view;

    StickersImageView$4(StickersImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.invalidate();
    }
}
