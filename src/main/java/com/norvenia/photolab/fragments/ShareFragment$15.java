/*
 * Feeds the "scale" value of the tap pulse animation, which goes from 1 to 0.95 and back to 1,
 * into the watermark's normalizeAngle on every frame.
 */
package com.norvenia.photolab.fragments;

import android.animation.ValueAnimator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;

final class ShareFragment$15 implements ValueAnimator.AnimatorUpdateListener {

    final WatermarkStickerDrawable watermark;

    ShareFragment$15(final WatermarkStickerDrawable watermark) {
        this.watermark = watermark;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.watermark.normalizeAngle((Float) animation.getAnimatedValue("scale"));
    }
}
