/*
 * Scrolling-view behaviour that declines children's requests to bring a rectangle on screen, so
 * such requests do not move the app bar through this behaviour.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public CustomScrollingViewBehavior() {
        super();
    }

    public CustomScrollingViewBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning false reports that the request was not handled and skips the base class's
     * handling.
     */
    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout coordinatorLayout, View child, Rect rectangle, boolean immediate) {
        return false;
    }
}
