/*
 * Redraws the host view with a plain invalidate on each animation frame, whichever animator it is
 * registered on.
 */
package com.norvenia.stickers.controls;

import android.animation.ValueAnimator;

class StickersImageView$6 implements ValueAnimator.AnimatorUpdateListener {
    final StickersImageView view;

    StickersImageView$6(StickersImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        view.invalidate();
    }
}
