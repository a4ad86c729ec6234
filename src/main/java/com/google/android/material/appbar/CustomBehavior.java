package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.animation.AnimationUtils;

public class CustomBehavior extends AppBarLayout.Behavior {
    /**
     * Indicates that the AppBarLayout is in a collapsed state.
     */
    public static final int COLLAPSED = 0;
    /**
     * Indicates that the AppBarLayout is in a middle state.
     */
    public static final int MIDDLE = 1;
    /**
     * Indicates that the AppBarLayout is in an expanded state.
     */
    public static final int EXPANDED = 2;

    public static final int DURATION = 150;
    private ValueAnimator mOffsetAnimator;
    /**
     * Current tab layout state.
     */
    @TabType
    private int mLastState = EXPANDED;
    /**
     * Middle position(height) of AppBarLayout.
     */
    private int mMiddlePosition;

    /**
     * Index 0 is for touch scrolls and index 1 for non-touch (fling) scrolls. Each entry records
     * whether a nested scroll of that type was accepted.
     */
    private boolean[] mStartedNestedScroll = new boolean[2];

    public CustomBehavior() {
    }

    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set the middle height of the AppbarLayout.
     *
     * @param middlePosition Middle height.
     */
    public void setMiddlePosition(int middlePosition) {
        // Negative values become 0, and 0 turns off snapping to the middle.
        mMiddlePosition = Math.max(0, middlePosition);
    }
    /**
     * Return the middle position.
     */
    public int getMiddlePosition() {
        return mMiddlePosition;
    }

    /**
     * Animate AppBarLayout to tab layout height.
     *
     * @param coordinatorLayout The parent view of the AppBarLayout.
     * @param child             The AppBarLayout.
     */
    public void goMiddlePosition(CoordinatorLayout coordinatorLayout, AppBarLayout child) {
        goMiddlePosition(coordinatorLayout, child, DURATION);
    }

    /**
     * Animate AppBarLayout to tab layout height and duration.
     *
     * @param coordinatorLayout The parent view of the AppBarLayout.
     * @param child             The AppBarLayout.
     * @param duration          Duration.
     */
    public void goMiddlePosition(CoordinatorLayout coordinatorLayout, AppBarLayout child, int duration) {
        if (mMiddlePosition == 0) {
            return;
        }

        // The state is set before animating so that move() applies the MIDDLE thresholds
        // afterwards.
        mLastState = MIDDLE;
        child.requestLayout();
        // Runs the start bookkeeping as a touch scroll, which clears the non-touch flag.
        onStartNestedScroll(coordinatorLayout, child, child, child, ViewCompat.SCROLL_AXIS_VERTICAL, ViewCompat.TYPE_TOUCH);
        // Negative because the top/bottom offset falls below zero as the bar collapses.
        animateOffsetWithDuration(coordinatorLayout, child, -mMiddlePosition, duration);
    }


    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        boolean canScroll = super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
        // Negated to get the distance scrolled: 0 when expanded, the total range when collapsed.
        int currentOffset = -getTopBottomOffsetForScrollingSibling();

        /*
         * If user has already collapsed the AppBarLayout, to prevent unexpected behavior with
         * list view we prohibit scrolling until he touches the screen again or stops the flinging.
         * */
        if(currentOffset == child.getTotalScrollRange() && type == ViewCompat.TYPE_NON_TOUCH) {
            canScroll = false;
        }

        // Only one scroll type is tracked at a time: the started type is recorded and the other is
        // cleared.
        mStartedNestedScroll[type == ViewCompat.TYPE_TOUCH ? 0 : 1] = canScroll;
        mStartedNestedScroll[type != ViewCompat.TYPE_TOUCH ? 0 : 1] = false;

        return canScroll;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int type) {
        // Snaps when a fling ends, or when a touch scroll ends with no fling accepted after it.
        if (type == ViewCompat.TYPE_NON_TOUCH || !mStartedNestedScroll[1]) {
            move(coordinatorLayout, child);
        }

        mStartedNestedScroll[type == ViewCompat.TYPE_TOUCH ? 0 : 1] = false;

        super.onStopNestedScroll(coordinatorLayout, child, target, type);
    }

    @Override
    void onFlingFinished(CoordinatorLayout parent, AppBarLayout layout) {
        move(parent, layout);
        super.onFlingFinished(parent, layout);
    }

    /**
     * Return whether the AppBarLayout is in an expanded state.
     *
     * @return {true} AppBarLayout in an expanded state.
     */
    public boolean isExpanded() {
        return getTopBottomOffsetForScrollingSibling() == 0;
    }

    /**
     * Return whether the AppBarLayout is in an collapsed state.
     *
     * @return {true} AppbarLayout in an collapsed state.
     */
    public boolean isCollapsed(AppBarLayout child) {
        return getTopBottomOffsetForScrollingSibling() == -child.getTotalScrollRange();
    }

    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (-verticalOffset == 0) {
            mLastState = EXPANDED;
            return;
        }

        final int totalRange = appBarLayout.getTotalScrollRange();
        // Offsets in between leave the state unchanged, so MIDDLE persists.
        if (-verticalOffset == totalRange) {
            mLastState = COLLAPSED;
        }
    }

    /**
     * Animate AppBarLayout to tab layout or drag it at the top/bottom of the screen.
     *
     * @param coordinatorLayout The parent view of the AppBarLayout.
     * @param child             The AppBarLayout.
     */
    private void move(CoordinatorLayout coordinatorLayout, AppBarLayout child) {
        if (mMiddlePosition == 0) {
            return;
        }

        int currentOffset = -getTopBottomOffsetForScrollingSibling();
        int totalRange = child.getTotalScrollRange();

        // Compared in double. With a middle of 100, leaving MIDDLE below 90.9 snaps the bar open,
        // while from other states it expands only below 10. For the collapse test, a total range
        // of 300 gives 118.2 from MIDDLE and 280 otherwise.
        if (currentOffset < mMiddlePosition / (mLastState == MIDDLE ? 1.1 : 10)) {
            mLastState = EXPANDED;
            child.setExpanded(true);
        } else if (currentOffset > totalRange - ((totalRange - mMiddlePosition) / (mLastState == MIDDLE ? 1.1 : 10))) {
            mLastState = COLLAPSED;
            child.setExpanded(false);
        } else {
            goMiddlePosition(coordinatorLayout, child);
        }
    }

    /**
     * Cancel the animation.
     */
    public void cancelOffsetAnimator() {
        if (mOffsetAnimator != null && mOffsetAnimator.isRunning()) {
            mOffsetAnimator.cancel();
        }
    }

    /**
     * Prepare the animation.
     *
     * @param coordinatorLayout The parent view of the AppBarLayout.
     * @param child             The AppBarLayout to animate.
     * @param offset            Target Offset.
     * @param duration          Duration of the animation.
     */
    private void animateOffsetWithDuration(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final int offset, int duration) {
        final int currentOffset = getTopBottomOffsetForScrollingSibling();
        // If the bar is already at the target, any running animation is stopped instead of
        // starting one of zero length.
        if (currentOffset == offset) {
            cancelOffsetAnimator();
            return;
        }

        // The animator and its listener are created once and bound to the views passed on that
        // first call. Later calls reuse them.
        if (mOffsetAnimator == null) {
            mOffsetAnimator = new ValueAnimator();
            mOffsetAnimator.setInterpolator(AnimationUtils.DECELERATE_INTERPOLATOR);
            mOffsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setHeaderTopBottomOffset(coordinatorLayout, child, (Integer) animator.getAnimatedValue());
                }
            });
        } else {
            mOffsetAnimator.cancel();
        }

        // The duration is capped at 600 ms.
        mOffsetAnimator.setDuration(Math.min(duration, 600));
        mOffsetAnimator.setIntValues(currentOffset, offset);
        mOffsetAnimator.start();
    }

    public @interface TabType {
    }
}
