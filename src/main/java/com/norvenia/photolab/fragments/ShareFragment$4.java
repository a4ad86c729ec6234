/*
 * Zooms the collage around a double tap on a sticker, but only while collageView.zoomEnabled is
 * true; otherwise the double tap is ignored.
 */
package com.norvenia.photolab.fragments;

import android.view.MotionEvent;

import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

class ShareFragment$4 extends SimpleStickerStateChangeListener {

    final ShareFragment fragment;

    ShareFragment$4(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStickerDoubleTap(MotionEvent event) {
        if (this.fragment.collageView.zoomEnabled) {
            this.fragment.collageView.onDoubleTapZoom(event);
        }
    }
}
