/*
 * Runs a deferred focus change for a sticker. It records the triggering event's down time,
 * restores the focused sticker's rect from savedRect when one is saved, then focuses the given
 * drawable and redraws.
 */
package com.norvenia.stickers.controls;

import android.view.MotionEvent;

class StickersImageView$11 implements Runnable {
    final StickersImageView view;
    final MotionEvent event;
    final StickerDrawable drawable;

    StickersImageView$11(StickersImageView view, MotionEvent event, StickerDrawable drawable) {
        this.view = view;
        this.event = event;
        this.drawable = drawable;
    }

    @Override
    public void run() {
        view.lastEditDownTime = this.event.getDownTime();
        if(!view.savedRect.isEmpty() && view.getFocusedSticker() != null) {
            view.getFocusedSticker().setRect(view.savedRect);
        }

        view.setFocusedSticker(this.drawable, false);
        view.invalidate();
    }
}
