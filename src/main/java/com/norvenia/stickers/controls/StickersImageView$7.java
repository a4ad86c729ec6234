package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

class StickersImageView$7 extends SimpleAnimatorListener {
    final StickersImageView view;

    StickersImageView$7(StickersImageView view) {
        this.view = view;
    }

    /**
     * Runs when the animation ends, also after a cancel; the previous image and its matrices are
     * dropped in this order.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        view.previousDrawable = null;
        view.previousZoomMatrix = null;
        view.previousBaseMatrix = null;
    }
}
