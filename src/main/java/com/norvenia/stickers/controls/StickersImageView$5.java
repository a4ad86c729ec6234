package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Runs access$3700 on the host view when the animation ends, which Animator also reports after a
 * cancel.
 */
class StickersImageView$5 extends SimpleAnimatorListener {
    final StickersImageView view;

    StickersImageView$5(StickersImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        StickersImageView.access$3700(view);
    }
}
