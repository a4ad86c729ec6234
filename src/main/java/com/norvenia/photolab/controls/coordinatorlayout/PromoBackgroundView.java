/*
 * Frame layout that turns vertical drags into nested-scroll events for its nested-scrolling
 * parent, and turns taps into click callbacks. onTouchEvent first passes each event to a
 * GestureDetector: onDown starts a vertical nested scroll, onScroll sends finger deltas to the
 * parent, and an up or cancel event ends the scroll. Once a drag begins, the superclass gets one
 * synthetic cancel and then no more events for that gesture, which stops its press and click
 * handling. The real click listener is called from onSingleTapUp, while the superclass holds only
 * an empty placeholder listener.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.utils.Utils;

public class PromoBackgroundView extends StatedFrameLayout implements GestureDetector.OnGestureListener, NestedScrollingChild {

    public static final String TAG = Utils.getTag(PromoBackgroundView.class);

    private NestedScrollingChildHelper scrollingHelper;
    private GestureDetector gestureDetector;
    /**
     * Raw Y of the previous scroll event; it is null when no drag is being tracked.
     */
    private Float lastY;
    private View.OnClickListener clickListener;
    /**
     * scrolling becomes true once the detector reports a scroll in the current gesture;
     * scrollPending stays true until the superclass has been sent its cancel.
     */
    private boolean scrolling = false;
    private boolean scrollPending = false;

    /**
     * This empty listener is given to the superclass so the view stays clickable. The caller's
     * listener is kept in clickListener and called only from onSingleTapUp, so each tap reaches it
     * once.
     */
    private final OnClickListener internalClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public PromoBackgroundView(Context context) {
        super(context);
        initialize(context);
    }

    public PromoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public PromoBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PromoBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context);
    }

    /**
     * Passing null clears both the stored listener and the superclass listener.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        super.setOnClickListener(listener == null ? null : internalClickListener);
    }

    /**
     * This runs from every constructor. The helper must exist before setNestedScrollingEnabled,
     * because that override delegates to it.
     */
    private void initialize(Context context){
        scrollingHelper = new NestedScrollingChildHelper(this);
        gestureDetector = new GestureDetector(context, this);
        setNestedScrollingEnabled(true);
    }

    /**
     * The detector sees the event first, so an onScroll on this same event has already set
     * scrolling before the branch below. Once scrolling is set, only the first event after that
     * reaches the superclass, as a cancel; the rest are withheld.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (Utils.shouldIgnoreTouch(this))
            return false;

        final int action = event.getAction();

        gestureDetector.onTouchEvent(event);

        if (!scrolling) {
            super.onTouchEvent(event);
        } else if (scrollPending) {
            scrollPending = false;
            MotionEvent newEvent = Utils.obtainCancelEvent(event);
            try {
                super.onTouchEvent(newEvent);
            } finally {
                newEvent.recycle();
            }
        }

        // ACTION_UP or ACTION_CANCEL ends the nested scroll and resets the drag state for the next gesture.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopNestedScroll();
            lastY = null;
            scrolling = false;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (Utils.shouldIgnoreTouch(this))
            return false;

        // Flags are reset at the start of each gesture, in case the previous one ended without an
        // up event.
        scrolling = false;
        scrollPending = false;

        if (e != null) {
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            lastY = e.getRawY();
        }

        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (Utils.shouldIgnoreTouch(this))
            return false;

        scrolling = true;
        scrollPending = true;

        if (e1 != null) {
            if (e2 == null) {
                lastY = e1.getY();
            } else {
                if (lastY == null) {
                    lastY = e1.getY();
                }
                // dy is the previous Y minus the current Y, so it is positive when the finger
                // moves up: from 500 to 480 gives 20.
                float y = e2.getRawY();
                float dy = lastY - y;
                lastY = y;

                // The whole delta is offered to the parent before scrolling. The follow-up call
                // reports nothing consumed and nothing left, and because null arrays are passed,
                // the amount the parent took is not read.
                dispatchNestedPreScroll(0, (int) dy, null, null);
                dispatchNestedScroll(0, 0, 0, 0, null);
            }
        } else {
            lastY = null;
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * With no listener, the tap ends the nested scroll and clears lastY, and false is returned.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Utils.shouldIgnoreTouch(this))
            return false;

        if (clickListener != null) {
            clickListener.onClick(this);
            return true;
        } else {
            stopNestedScroll();
            lastY = null;
            return false;
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * These overrides hand the work to the helper, using touch-type nested scrolling for start,
     * stop and the parent check.
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        scrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return scrollingHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return scrollingHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public void stopNestedScroll() {
        scrollingHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return scrollingHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return scrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return scrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return scrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * The helper is told about the detach after the superclass, so its nested-scroll state is
     * cleared along with the view's.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.scrollingHelper.onDetachedFromWindow();
    }
}
