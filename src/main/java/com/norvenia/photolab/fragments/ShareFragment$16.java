/*
 * Calls normalizeAngle(1.0F) when the tap pulse animation is cancelled, so the watermark is not
 * left at an in-between value such as 0.95.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;

import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

final class ShareFragment$16 extends SimpleAnimatorListener {

    final WatermarkStickerDrawable watermark;

    ShareFragment$16(final WatermarkStickerDrawable watermark) {
        this.watermark = watermark;
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
        this.watermark.normalizeAngle(1.0F);
    }
}
