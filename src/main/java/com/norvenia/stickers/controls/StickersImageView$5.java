package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

/**
 * Drops the host view's previous collage frame when the cross-fade ends, which Animator also
 * reports after a cancel.
 */
class StickersImageView$5 extends SimpleAnimatorListener {
    final StickersImageView view;

    StickersImageView$5(StickersImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.previousCollageFrame = null;
    }
}
