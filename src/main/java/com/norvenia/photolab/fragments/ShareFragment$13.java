/*
 * Drives the watermark fade-in animation: it passes the "scale" value to normalizeAngle and
 * converts the "alpha" fraction into a 0..255 alpha.
 */
package com.norvenia.photolab.fragments;

import android.animation.ValueAnimator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;

final class ShareFragment$13 implements ValueAnimator.AnimatorUpdateListener {

    final WatermarkStickerDrawable sticker;

    ShareFragment$13(final WatermarkStickerDrawable sticker) {
        this.sticker = sticker;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        this.sticker.normalizeAngle((Float) animation.getAnimatedValue("scale"));
        // For example, an animated alpha of 1.1 gives 280, which is clamped to 255 below; -0.1
        // gives about -25, which is clamped to 0.
        int alpha = (int) (255f * (Float) animation.getAnimatedValue("alpha"));
        // the overshooting interpolator may leave the 0..255 range
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        this.sticker.setAlpha(alpha);
    }
}
