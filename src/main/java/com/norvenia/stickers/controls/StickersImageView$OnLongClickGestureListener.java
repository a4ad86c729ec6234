package com.norvenia.stickers.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class StickersImageView$OnLongClickGestureListener extends GestureDetector.SimpleOnGestureListener {
    View.OnLongClickListener longClickListener;
    final StickersImageView view;
    boolean longPressed;

    public StickersImageView$OnLongClickGestureListener(StickersImageView view) {
        super();
        this.view = view;
        this.longPressed = false;
    }

    /**
     * longPressed records whether the click listener consumed the long press. If it did, the
     * view's touch state is reset and the detector swallows the rest of the gesture.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        if(this.longClickListener != null) {
            this.longPressed = this.longClickListener.onLongClick(view);
            if(this.longPressed) {
                view.resetTouchState();
            }
        }
    }
}
