/*
 * Turns two-finger touch streams into either a rotation or a scaling gesture and reports it to a
 * listener. onTouchEvent acts as a state machine: ACTION_POINTER_DOWN copies the event as a
 * baseline. If either of the first two pointers sits in the screen's edge band, later moves wait
 * until both leave it, and only then is onGestureBegin called. Its return value sets isInProgress.
 * While in progress, each move is compared with the baseline through updateState. The
 * rotation-versus-span balance over a sliding window picks ROTATE or SCALE, which getScaleFactor
 * and getRotation then honor during onGestureUpdate. Cancel, outside or a lifted pointer end the
 * gesture through reset, which recycles the held MotionEvent copies.
 */
package com.norvenia.stickers.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.LinkedList;

public class ScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {
    public static final String TAG = "com.norvenia.stickers.utils.ScaleAndRotateGestureDetector";
    private final Context context;
    private final ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener;
    /**
     * Width in pixels of the band along each screen edge inside which a pointer delays the gesture
     * start.
     */
    private final float edgeSlop;
    /**
     * Right and bottom limits of the non-edge area, refreshed from display metrics on every
     * pointer down; example: width 1080 and slop 24 give 1056.
     */
    private float maxX;
    private float maxY;
    /**
     * Baseline copy that moves are measured against; it advances only when a move passes the
     * pressure check.
     */
    private MotionEvent previousEvent;
    private MotionEvent currentEvent;
    private long timeDelta;
    private float focusX;
    private float focusY;
    private float prevVectorX;
    private float prevVectorY;
    private float currVectorX;
    private float currVectorY;
    private double prevAngle;
    private double currAngle;
    /**
     * Running sum of angleHistory, kept in step by adding each new value and subtracting each
     * evicted one.
     */
    private double accumulatedAngle = 0.0D;
    private LinkedList<Double> angleHistory = new LinkedList<>();
    private ScaleAndRotateGestureDetector.Gesture gesture;
    /**
     * Set only from the listener's onGestureBegin result and cleared by reset; while true, moves
     * drive updates.
     */
    public boolean isInProgress;
    private float currPressure;
    private float prevPressure;
    /**
     * True while two pointers are down but the gesture has not begun because at least one was in
     * the edge band.
     */
    private boolean twoFingerActive;
    /**
     * -1 means not yet computed since the last updateState; a real span is never negative, so the
     * sentinel cannot collide.
     */
    private float cachedCurrSpan;
    private float cachedPrevSpan;
    private float cachedSpanRatio;

    public ScaleAndRotateGestureDetector(Context context, ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        this.edgeSlop = (float) configuration.getScaledEdgeSlop();
    }

    public final boolean onTouchEvent(MotionEvent event) {
        int action;
        try {
            action = event.getAction();
            if (this.isInProgress) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        this.updateState(event);
                        // Moves whose summed pressure drops below 67% of the baseline's are
                        // skipped without advancing the baseline, so the next move is compared to
                        // the same older event. A zero baseline pressure gives Infinity or NaN
                        // here, and NaN fails the test.
                        if (this.currPressure / this.prevPressure > 0.67F) {
                            double toDegrees = Math.toDegrees(this.currAngle);
                            double toDegrees1 = Math.toDegrees(this.prevAngle);
                            // IEEEremainder folds the change into the range of -180 to 180 before
                            // abs; example: 170° to -170° gives 340, then -20, then 20.
                            double scaleFactor = Math.abs(Math.IEEEremainder(toDegrees - toDegrees1, 360.0D));
                            // Relative span change times 100, so a 1% change in finger distance
                            // weighs the same as 1 degree of rotation; example: span 200 to 204
                            // gives 0.02, then 2.
                            float span = Math.abs(1.0F - getCurrSpan() / getPrevSpan());
                            float sensitivity = 100.0F * span;
                            // Positive when the angle change outweighs the span change; example:
                            // 3° and 2 give 1.
                            double magic = scaleFactor - (double) sensitivity;
                            try {
                                // Evicting before adding keeps the window at no more than 31
                                // entries.
                                if (this.angleHistory.size() > 30) {
                                    Double removedAngle = this.angleHistory.removeFirst();
                                    this.accumulatedAngle -= removedAngle;
                                }

                                // A positive sum over the recent moves means rotation outweighs scaling
                                this.accumulatedAngle += magic;
                                this.angleHistory.addLast(magic);
                                // A sum of exactly zero counts as SCALE.
                                this.gesture = this.accumulatedAngle > 0.0D ? ScaleAndRotateGestureDetector.Gesture.ROTATE : ScaleAndRotateGestureDetector.Gesture.SCALE;
                                this.listener.onGestureUpdate(this);
                                // The accepted move becomes the new baseline only after the
                                // listener has read this step's values.
                                this.previousEvent.recycle();
                                this.previousEvent = MotionEvent.obtain(event);
                            } catch (Exception e) {
                                e.printStackTrace();
                                this.reset();
                            }
                        }
                        break;
                    // Cancel and outside end the gesture immediately.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        this.reset();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        this.updateState(event);
                        // The pointer index bits hold the lifted pointer, and the other of the
                        // first two pointers remains. reset leaves the focus untouched, so this
                        // focus survives.
                        int remainedPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0;
                        this.focusX = event.getX(remainedPointerIndex);
                        this.focusY = event.getY(remainedPointerIndex);
                        this.reset();
                        break;
                }

            } else {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        // While waiting, edge checks repeat with current positions. The focus goes
                        // to the pointer away from the edge, or to -1 when both are at the edge.
                        // The baseline stays the pointer-down copy, so the first in-progress move
                        // measures from there.
                        if (this.twoFingerActive) {
                            // With fewer than two pointers the event is left unconsumed.
                            if (event.getPointerCount() < 2) {
                                new StringBuilder("EventPointerCount=").append(event.getPointerCount());
                                return false;
                            }
                            final float edgeSlop = this.edgeSlop;
                            final float maxX = this.maxX;
                            final float maxY = this.maxY;
                            // getRawX gives screen coordinates for the first pointer only; the
                            // second is derived by the helpers below.
                            final float x1 = event.getRawX();
                            final float y1 = event.getRawY();
                            final float x2 = getSecondPointerRawX(event);
                            final float y2 = getSecondPointerRawY(event);

                            boolean inside1 = isInside(x1, y1, edgeSlop, maxX, maxY);
                            boolean inside2 = isInside(x2, y2, edgeSlop, maxX, maxY);

                            if (inside1 && inside2) {
                                this.focusX = -1f;
                                this.focusY = -1f;
                            } else if (inside1) {
                                this.focusX = event.getX(1);
                                this.focusY = event.getY(1);
                            } else if (inside2) {
                                this.focusX = event.getX(0);
                                this.focusY = event.getY(0);
                            } else {
                                this.twoFingerActive = false;
                                this.isInProgress = this.listener.onGestureBegin(this);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (event.getPointerCount() < 2) {
                            new StringBuilder("EventPointerCount=").append(event.getPointerCount());
                            return false;
                        }
                        // Edge limits are recomputed on each pointer down, so the current display
                        // size is used.
                        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                        this.maxX = metrics.widthPixels - this.edgeSlop;
                        this.maxY = metrics.heightPixels - this.edgeSlop;
                        // reset recycles earlier copies before the new baseline is taken. Because
                        // updateState then compares the event with its own copy, the angle change
                        // starts at zero.
                        this.reset();
                        this.previousEvent = MotionEvent.obtain(event);
                        this.timeDelta = 0L;
                        this.updateState(event);

                        float edgeSlop = this.edgeSlop;
                        float maxX = this.maxX;
                        float maxY = this.maxY;
                        float x1 = event.getRawX();
                        float y1 = event.getRawY();
                        float x2 = getSecondPointerRawX(event);
                        float y2 = getSecondPointerRawY(event);

                        boolean inside1 = isInside(x1, y1, edgeSlop, maxX, maxY);
                        boolean inside2 = isInside(x2, y2, edgeSlop, maxX, maxY);

                        if (inside1 && inside2) {
                            twoFingerActive = true;
                            this.focusX = -1f;
                            this.focusY = -1f;
                        } else if (inside1) {
                            twoFingerActive = true;
                            this.focusX = event.getX(1);
                            this.focusY = event.getY(1);
                        } else if (inside2) {
                            twoFingerActive = true;
                            this.focusX = event.getX(0);
                            this.focusY = event.getY(0);
                        } else {
                            // If the listener declines, nothing follows: twoFingerActive stays
                            // false, so later moves are ignored until another pointer down.
                            this.isInProgress = this.listener.onGestureBegin(this);
                        }

                        break;
                    // While waiting, the focus follows the remaining pointer, but the waiting
                    // state is kept.
                    case MotionEvent.ACTION_POINTER_UP:
                        if (this.twoFingerActive) {
                            int remainedPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0;
                            this.focusX = event.getX(remainedPointerIndex);
                            this.focusY = event.getY(remainedPointerIndex);
                        }
                        break;
                    // Single-pointer down and up are never consumed.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                    default:
                        return false;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            return true;
        }

        return true;
    }

    // True when the point lies within the edge slop of the screen
    private static boolean isInside(float x, float y, float min, float maxX, float maxY) {
        // Expects screen coordinates; min is the edge slop and maxX and maxY already subtract it.
        return x < min || y < min || x > maxX || y > maxY;
    }

    /**
     * Applies pointer 0's raw-to-local offset to pointer 1; example: raw 300 and local 100 give
     * offset 200, so local 250 becomes 450.
     */
    private static float getSecondPointerRawX(MotionEvent event) {
        float offset = event.getRawX() - event.getX();
        return event.getX(1) + offset;
    }

    private static float getSecondPointerRawY(MotionEvent event) {
        float offset = event.getRawY() - event.getY();
        return event.getY(1) + offset;
    }

    /**
     * Needs a non-null previousEvent and at least two pointers in both events. It reads indices 0
     * and 1, not pointer ids. It also clears the span caches so getters recompute from the new
     * vectors.
     */
    private void updateState(MotionEvent event) {
        if (this.currentEvent != null) {
            this.currentEvent.recycle();
        }

        this.currentEvent = MotionEvent.obtain(event);
        this.cachedCurrSpan = -1.0F;
        this.cachedPrevSpan = -1.0F;
        this.cachedSpanRatio = -1.0F;
        MotionEvent previousEvent = this.previousEvent;
        float px0 = previousEvent.getX(0);
        float py0 = previousEvent.getY(0);
        float px1 = previousEvent.getX(1);
        float py1 = previousEvent.getY(1);
        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1 = event.getX(1);
        float cy1 = event.getY(1);
        float pvx = px1 - px0;
        float pvy = py1 - py0;
        float cvx = cx1 - cx0;
        float cvy = cy1 - cy0;
        this.prevVectorX = pvx;
        this.prevVectorY = pvy;
        this.currVectorX = cvx;
        this.currVectorY = cvy;
        this.prevAngle = Math.atan2(pvy, pvx);
        this.currAngle = Math.atan2(cvy, cvx);
        // Focus is the midpoint of the two pointers; example: (100,100) and (300,200) give
        // (200,150).
        this.focusX = cx0 + cvx * 0.5F;
        this.focusY = cy0 + cvy * 0.5F;
        this.timeDelta = event.getEventTime() - previousEvent.getEventTime();
        this.currPressure = event.getPressure(0) + event.getPressure(1);
        this.prevPressure = previousEvent.getPressure(0) + previousEvent.getPressure(1);

    }

    /**
     * Focus values are left as they were, so getFocusX and getFocusY still answer after the
     * gesture ends.
     */
    private void reset() {
        if (this.previousEvent != null) {
            this.previousEvent.recycle();
            this.previousEvent = null;
        }
        if (this.currentEvent != null) {
            this.currentEvent.recycle();
            this.currentEvent = null;
        }

        this.twoFingerActive = false;
        this.isInProgress = false;
        this.gesture = ScaleAndRotateGestureDetector.Gesture.UNSPECIFIED;
        this.angleHistory.clear();
        this.accumulatedAngle = 0.0D;

    }

    @Override
    public final float getFocusX() {
        return this.focusX;
    }

    @Override
    public final float getFocusY() {
        return this.focusY;
    }

    @SuppressLint({"FloatMath"})
    private float getCurrSpan() {
        if (this.cachedCurrSpan == -1.0F) {
            float cvx = this.currVectorX;
            float cvy = this.currVectorY;
            this.cachedCurrSpan = (float) Math.sqrt((double) (cvx * cvx + cvy * cvy));
        }

        return this.cachedCurrSpan;
    }

    @SuppressLint({"FloatMath"})
    private float getPrevSpan() {
        if (this.cachedPrevSpan == -1.0F) {
            float pvx = this.prevVectorX;
            float pvy = this.prevVectorY;
            this.cachedPrevSpan = (float) Math.sqrt((double) (pvx * pvx + pvy * pvy));
        }

        return this.cachedPrevSpan;
    }

    /**
     * The ratio is computed even when ROTATE returns 1; example: spans 204 over 200 give 1.02, and
     * UNSPECIFIED also returns the ratio.
     */
    @Override
    public final float getScaleFactor() {
        if (this.cachedSpanRatio == -1.0F) {
            this.cachedSpanRatio = this.getCurrSpan() / this.getPrevSpan();
        }

        if (this.gesture == ScaleAndRotateGestureDetector.Gesture.ROTATE) {
            return 1.0F;
        }

        return this.cachedSpanRatio;
    }

    /**
     * Gives the plain degree difference from baseline to current, e.g. 10° to 25° gives 15,
     * without folding into ±180. UNSPECIFIED and ROTATE both return it.
     */
    @Override
    public final double getRotation() {
        if (this.gesture == ScaleAndRotateGestureDetector.Gesture.SCALE) {
            return 0.0D;
        } else {
            double toDegrees = Math.toDegrees(this.currAngle);
            return toDegrees - Math.toDegrees(this.prevAngle);
        }
    }

    /**
     * UNSPECIFIED holds from reset until the first accepted move classifies the gesture.
     */
    enum Gesture {
        UNSPECIFIED,
        ROTATE,
        SCALE
    }

    /**
     * Only onGestureBegin's result is used, deciding whether updates follow; onGestureUpdate's
     * result is ignored by the detector.
     */
    public interface OnScaleAndRotateGestureListener {

        boolean onGestureUpdate(IBCScaleAndRotateGestureDetector IBCScaleAndRotateGestureDetector);

        boolean onGestureBegin(IBCScaleAndRotateGestureDetector IBCScaleAndRotateGestureDetector);

    }
}
