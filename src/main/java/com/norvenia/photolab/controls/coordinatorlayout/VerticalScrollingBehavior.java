package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Behavior that follows vertical nested scrolling and tells subclasses the scroll direction:
 * DIRECTION_UP while the content scrolls up (dy > 0), DIRECTION_DOWN while it scrolls down.
 */
public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_DOWN = -1;

    private int scrollDirection = DIRECTION_NONE;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called for every vertical pre-scroll of the content, with its direction and distance.
     */
    protected abstract void onDirectionNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dy, int[] consumed, int direction);

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        if (dy > 0) {
            scrollDirection = DIRECTION_UP;
        } else if (dy < 0) {
            scrollDirection = DIRECTION_DOWN;
        }
        if (dy != 0) {
            onDirectionNestedPreScroll(coordinatorLayout, child, target, dy, consumed, scrollDirection);
        }
    }
}
