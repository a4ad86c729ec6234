/*
 * Forwards a double tap on a sticker to the collage view's zoom toggle.
 */
package com.norvenia.photolab.fragments;

import android.view.MotionEvent;

import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

class PostprocessingViewFragment$2 extends SimpleStickerStateChangeListener {
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$2(PostprocessingViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onStickerDoubleTap(MotionEvent e) {
        // Double taps are ignored while the collage view's zoomEnabled flag is off.
        if (this.fragment.collageView.zoomEnabled) {
            this.fragment.collageView.toggleZoom(e);
        }
    }
}
