/*
 * Second gesture listener for the sticker view, covering double taps on a sticker, flings and long
 * presses. A long press only acts when the view is enabled and interactive, there is one pointer
 * and no scale-rotate gesture is under way. It then focuses a hidden sticker at the down point
 * and, if clips exist with no edit cells, puts the focused sticker into the Transformed state and
 * starts a zero-offset drag. Finally it feeds a copy of the press to the touch listener.
 */
package com.norvenia.stickers.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.norvenia.stickers.models.StickerState;

class StickersImageView$3 extends GestureDetector.SimpleOnGestureListener {
    final StickersImageView view;

    StickersImageView$3(StickersImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        boolean success = false;
        // A double tap counts as handled only when a listener is set, the view is enabled and
        // interactive, and a sticker lies under the tap.
        if(view.stickerStateListener != null && view.isEnabled() && view.stickersInteractive && view.findStickerAt(event.getX(), event.getY()) != null) {
            StickersImageView.OnStickerStateChangeListener listener = view.stickerStateListener;
            success = true;
        }

        return success;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings reach startFling only while no sticker is focused.
        return view.focusedSticker == null && view.startFling(velocityX, velocityY);
    }

    @Override
    public void onLongPress(MotionEvent event) {
        // An empty savedRect stops the deferred focus runnable from restoring a rect onto the
        // focused sticker.
        view.savedRect.setEmpty();
        if(view.isEnabled() && view.stickersInteractive && event.getPointerCount() == 1 && !view.scaleRotateDetector.isInProgress && (view.focusedSticker == null || !StickerState.Transformed.equals(view.focusedSticker.state))) {
            StickerDrawable drawable = view.findStickerAt(view.downPoint.x, view.downPoint.y);
            if(drawable != null && !drawable.isShown()) {
                view.setFocusedSticker(drawable, false);
                view.invalidate();
            }

            if(view.hasClips() && view.editCells.isEmpty() && view.focusedSticker != null) {
                view.focusedSticker.setStickerState(StickerState.Transformed);
                view.dragSticker(0.0f, 0.0f, event, view.getDisplayMatrix(view.focusedSticker.hasClip()));
            }
        }

        // Replays the press to the touch listener as a down followed by a move 2 s later.
        if(view.touchListener != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            MotionEvent copy = MotionEvent.obtain(event);
            view.touchListener.onTouch(view, copy);
            // The same copy is reused for the second call.
            copy.setAction(MotionEvent.ACTION_MOVE);
            copy.addBatch(copy.getEventTime() + 2000, copy.getX(), copy.getY(), copy.getPressure(), copy.getSize(), copy.getMetaState());
            view.touchListener.onTouch(view, copy);
            copy.recycle();
        }
    }
}
