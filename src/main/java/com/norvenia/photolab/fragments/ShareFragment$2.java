/*
 * Handles single taps on the collage and acts only when the tap lands on the watermark sticker.
 * For such a tap it cancels the pending watermark tip. Then, if Utils.ensureUnlockedInApp reports
 * true, it opens the go-pro dialog and pulses the watermark; otherwise it removes the watermark at
 * once.
 */
package com.norvenia.photolab.fragments;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;

class ShareFragment$2 extends GestureDetector.SimpleOnGestureListener {

    final ShareFragment fragment;

    ShareFragment$2(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        if (Utils.isDead(this.fragment)) {
            // Returning true after the fragment is gone consumes the tap without touching its
            // views.
            return true;
        }

        StickerDrawable stickerDrawable = this.fragment.collageView.findStickerAt(event.getX(), event.getY());
        if (stickerDrawable == null || this.fragment.collageView.getWatermarkSticker() != stickerDrawable) {
            // Taps that miss the watermark get the default handling.
            return super.onSingleTapUp(event);
        }

        // The delayed tip toast from ShareFragment$8 is cancelled so it does not appear after the
        // watermark has been tapped.
        this.fragment.collageView.removeCallbacks(this.fragment.watermarkTipRunnable);
        WatermarkStickerDrawable watermark = this.fragment.collageView.getWatermarkSticker();
        if (watermark != null) {
            if (Utils.ensureUnlockedInApp(this.fragment.getContext())) {
                // The pulse plays only when showGoProDialog returns true, which means the dialog
                // was added; it returns false for a dead activity.
                if (ShareFragment.GoProDialogFragment.showGoProDialog(this.fragment.getActivity())) {
                    CollageView collageView = this.fragment.collageView;
                    if (collageView != null && watermark != null) {
                        // Scale goes from 1 to 0.95 and back to 1 over 600 ms with deceleration;
                        // ShareFragment$15 applies it and ShareFragment$16 restores 1 on cancel.
                        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("scale", 1.0F, 0.95F, 1.0F));
                        animator.addUpdateListener(new ShareFragment$15(watermark));
                        animator.addListener(new ShareFragment$16(watermark));
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(600L);
                        collageView.startAnimator(animator);
                    }
                }
            } else {
                this.fragment.removeWatermarkSticker();
            }
        }
        return true;
    }
}
