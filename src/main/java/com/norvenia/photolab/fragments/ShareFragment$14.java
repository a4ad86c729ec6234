/*
 * When the fade-in is cancelled, puts the watermark straight into its end state, a scale value of
 * 1 and full alpha 255, so it never stays partly transparent.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

final class ShareFragment$14 extends SimpleAnimatorListener {

    final WatermarkStickerDrawable sticker;

    ShareFragment$14(final WatermarkStickerDrawable sticker) {
        this.sticker = sticker;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.sticker.normalizeAngle(1.0F);
        this.sticker.setAlpha(255);
    }
}
