/*
 * Does nothing on every listener callback; four of the five are final, so a subclass can only
 * override onStickerDoubleTap.
 */
package com.norvenia.stickers.utils;

import android.view.MotionEvent;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersImageView;

public class SimpleStickerStateChangeListener implements StickersImageView.OnStickerStateChangeListener {

    @Override
    public final void onStickerStateChanged(StickerDrawable drawable, boolean doNotChangeEdit) {

    }

    @Override
    public final void onStickerSelected(StickerDrawable drawable) {

    }

    @Override
    public final void onSelectionCleared() {

    }

    @Override
    public final void onStickerDeleted(StickerDrawable drawable, boolean doNotChangeEdit) {

    }

    @Override
    public void onStickerDoubleTap(MotionEvent ev) {

    }

}
