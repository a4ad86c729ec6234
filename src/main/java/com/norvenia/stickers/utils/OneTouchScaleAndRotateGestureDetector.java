package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Scales and rotates with one finger about a fixed anchor (e.g. the corner opposite a dragged
 * scale handle). Active while an anchor is set. Each move reports the change of the finger's
 * distance from the anchor as the scale and the change of its angle as the rotation; the anchor
 * is the focus. Moves closer than touchRadius to the anchor are ignored.
 */
public class OneTouchScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {
    private final Context context;
    private final ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener;
    public float touchRadius = 0f;
    /**
     * The anchor the gesture turns about; null when inactive.
     */
    public PointF focus;
    private boolean inProgress;
    private float prevX;
    private float prevY;
    private float scaleFactor = 1f;
    private double rotation = 0d;

    public OneTouchScaleAndRotateGestureDetector(Context context, ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public boolean isActive() {
        return focus != null;
    }

    public void setAnchor(PointF anchor) {
        focus = anchor == null ? null : new PointF(anchor.x, anchor.y);
        inProgress = false;
    }

    /**
     * Takes the finger position of the event as the previous point of the next step.
     */
    public void updateFocus(MotionEvent event) {
        prevX = event.getX(0);
        prevY = event.getY(0);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (focus == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                updateFocus(event);
                inProgress = listener.onGestureBegin(this);
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (!inProgress || event.getPointerCount() != 1) {
                    return false;
                }
                float x = event.getX(0);
                float y = event.getY(0);
                float prevSpan = (float) Math.hypot(prevX - focus.x, prevY - focus.y);
                float currSpan = (float) Math.hypot(x - focus.x, y - focus.y);
                if (prevSpan <= touchRadius || currSpan <= touchRadius) {
                    return false;
                }
                scaleFactor = currSpan / prevSpan;
                double prevAngle = Math.atan2(prevY - focus.y, prevX - focus.x);
                double currAngle = Math.atan2(y - focus.y, x - focus.x);
                double delta = Math.toDegrees(currAngle - prevAngle);
                if (delta > 180d) {
                    delta -= 360d;
                } else if (delta < -180d) {
                    delta += 360d;
                }
                rotation = delta;
                prevX = x;
                prevY = y;
                return listener.onGestureUpdate(this);
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                setAnchor(null);
                return false;
            default:
                return false;
        }
    }

    @Override
    public float getFocusX() {
        return focus != null ? focus.x : 0f;
    }

    @Override
    public float getFocusY() {
        return focus != null ? focus.y : 0f;
    }

    @Override
    public double getRotation() {
        return rotation;
    }

    @Override
    public float getScaleFactor() {
        return scaleFactor;
    }
}
