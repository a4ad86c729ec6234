package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

import androidx.core.view.ViewCompat;

/**
 * Animator update listener that calls ViewCompat.postInvalidateOnAnimation with the host view on
 * every frame.
 */
class StickersImageView$1 implements ValueAnimator.AnimatorUpdateListener {
    final StickersImageView view;

    StickersImageView$1(StickersImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
