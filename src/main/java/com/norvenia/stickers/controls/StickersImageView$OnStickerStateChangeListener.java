package com.norvenia.stickers.controls;

import android.view.MotionEvent;

/**
 * Callbacks from the image view about sticker selection, deletion, double taps and state changes.
 */
public interface StickersImageView$OnStickerStateChangeListener {
    void onSelectionCleared();

    void onStickerDeleted(StickerDrawable sticker, boolean flag);

    void onStickerDoubleTap(MotionEvent event);

    void onStickerSelected(StickerDrawable sticker);

    void onStickerStateChanged(StickerDrawable sticker, boolean flag);
}
