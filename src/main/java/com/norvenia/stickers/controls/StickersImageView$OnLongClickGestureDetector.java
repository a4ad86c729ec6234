package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.MotionEvent;

import androidx.core.view.GestureDetectorCompat;

import com.norvenia.stickers.utils.Utils;

public class StickersImageView$OnLongClickGestureDetector {
    private boolean handled;
    private final GestureDetectorCompat gestureDetector;
    private final StickersImageView$OnLongClickGestureListener listener;

    public StickersImageView$OnLongClickGestureDetector(Context context, StickersImageView$OnLongClickGestureListener listener) {
        super();
        this.handled = false;
        this.gestureDetector = new GestureDetectorCompat(context, listener);
        this.listener = listener;
    }

    /**
     * After a consumed long press, every event is swallowed with true until up (1), cancel (3) or
     * outside (4) clears the flag. Otherwise this returns false.
     */
    public final boolean handleTouch(MotionEvent event) {
        if(this.listener.longPressed) {
            int action = event.getAction();
            if(action != 1) {
                switch(action) {
                    case 3:
                    case 4:
                        break;
                    default:
                        return true;
                }
            }

            this.listener.longPressed = false;
            return true;
        }

        // Once handled is set, the detector sees nothing until the next down (0) clears it.
        if(!this.handled) {
            this.gestureDetector.onTouchEvent(event);
        }
        else if(event.getAction() == 0) {
            this.handled = false;
            this.gestureDetector.onTouchEvent(event);
        }

        return false;
    }

    /**
     * Runs at most once per gesture. handled is set before the call, so only a down action reaches
     * the detector, and the copy is recycled even if handleTouch throws.
     */
    public final void handleDown(MotionEvent event) {
        if(this.handled) {
            return;
        }

        this.handled = true;
        MotionEvent downEvent = Utils.copyMotionEventAsCancel(event);
        try {
            this.handleTouch(downEvent);
        }
        finally {
            downEvent.recycle();
        }
    }
}
