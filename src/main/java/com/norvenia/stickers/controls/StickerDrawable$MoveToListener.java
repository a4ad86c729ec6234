package com.norvenia.stickers.controls;

/**
 * Receives each offset moveBy actually applies, after clamping.
 */
interface StickerDrawable$MoveToListener {
    void onMove(float dx, float dy);
}
