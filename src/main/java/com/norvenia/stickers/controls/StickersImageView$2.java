/*
 * Gesture listener for the sticker view that forwards double taps to the sticker state listener.
 * For single taps within a second of the last edit down time, it focuses a hidden, clipped sticker
 * under the tap when that sticker's clip is very thin.
 */
package com.norvenia.stickers.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

class StickersImageView$2 extends GestureDetector.SimpleOnGestureListener {
    final StickersImageView view;

    StickersImageView$2(StickersImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // The double tap reaches the listener only when one is set, and a running fling is always stopped
        // before it.
        if(view.stickerStateListener != null) {
            view.stopFling();
            view.stickerStateListener.onStickerDoubleTap(event);
        }

        return super.onDoubleTap(event);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Down times are in milliseconds, so 1000 means the tap must start less than one second
        // after lastEditDownTime, which the deferred focus runnable sets.
        if(event.getDownTime() - view.lastEditDownTime < 1000) {
            StickerDrawable stk = view.findStickerAt(event.getX(), event.getY());
            if(stk != null && stk.isFocusable() && !stk.isShown() && stk.hasClip() && (stk.clip.getBounds().height() < 0.2f || stk.clip.getBounds().width() < 0.2f)) {
                view.setFocusedSticker(stk, false);
                view.invalidate();
            }
        }

        if(view.stickerStateListener != null) {
            StickersImageView.OnStickerStateChangeListener listener = view.stickerStateListener;
        }

        return false;
    }
}
