/*
 * Zooms the collage on a double tap unless the tap hits the watermark sticker, so a double tap on
 * the watermark never zooms. Taps that hit no sticker, or some other sticker, zoom around the
 * touch point.
 */
package com.norvenia.photolab.fragments;

import android.view.MotionEvent;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

class ShareFragment$7 extends SimpleStickerStateChangeListener {

    final ShareFragment fragment;

    ShareFragment$7(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStickerDoubleTap(MotionEvent event) {
        StickerDrawable stickerDrawable = this.fragment.collageView.findStickerAt(event.getX(), event.getY());
        if (stickerDrawable == null || this.fragment.collageView.getWatermarkSticker() != stickerDrawable) {
            this.fragment.collageView.onDoubleTapZoom(event);
        }
    }
}
