package com.norvenia.stickers.controls;

import android.animation.Animator;

import com.norvenia.stickers.utils.SimpleAnimatorListener;

class StickersImageView$7 extends SimpleAnimatorListener {
    final StickersImageView view;

    StickersImageView$7(StickersImageView view) {
        this.view = view;
    }

    /**
     * Runs when the animation ends, also after a cancel; the three host steps always run in this
     * order.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        StickersImageView.access$3800(view);
        StickersImageView.access$3900(view);
        StickersImageView.access$4000(view);
    }
}
