/*
 * Moves a child anchored to the app bar vertically by the app bar's scroll offset times a factor
 * greater than 1. The factor is (topMargin + height) / (height - topMargin), so the child moves
 * faster than the app bar does. The shift is applied on each app bar change and again during
 * layout, before the coordinator lays the child out by its default rules.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class PhotoChooserPreviewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserPreviewBehavior() {
        super();
    }

    public PhotoChooserPreviewBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    /**
     * This returns false because only the translation changes, not the child's layout.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            syncTranslationWithAppBar((AppBarLayout) dependency, child);
        }
        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        List<View> dependencies = parent.getDependencies(child);
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout) {
                if (syncTranslationWithAppBar((AppBarLayout) dependency, child)) {
                    break;
                }
            }
        }
        parent.onLayoutChild(child, layoutDirection);
        return true;
    }

    private static boolean syncTranslationWithAppBar(AppBarLayout dependency, View child) {
        ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
        // Children that are not anchored to this app bar are left alone.
        if (!(childLayoutParams instanceof CoordinatorLayout.LayoutParams)
                || ((CoordinatorLayout.LayoutParams) childLayoutParams).getAnchorId() != dependency.getId()) {
            return false;
        }
        CoordinatorLayout.LayoutParams childParams = (CoordinatorLayout.LayoutParams) childLayoutParams;

        ViewGroup.LayoutParams appBarLayoutParams = dependency.getLayoutParams();
        if(!(appBarLayoutParams instanceof CoordinatorLayout.LayoutParams)){
            return false;
        }
        CoordinatorLayout.LayoutParams cslp = (CoordinatorLayout.LayoutParams) appBarLayoutParams;
        CoordinatorLayout.Behavior behavior = cslp.getBehavior();

        if(!(behavior instanceof AppBarLayout.Behavior)){
            return false;
        }

        // The offset is 0 when the app bar is expanded and negative while it collapses.
        int scroll = ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset();
        int height = dependency.getHeight();
        // This skips an unmeasured app bar and a top margin at least as tall as the app bar, which
        // would give a zero or negative divisor.
        if (height > 0 && height > childParams.topMargin) {
            // Example: height 500 and topMargin 100 give a factor of 600/400 = 1.5, so an offset
            // of -200 moves the child -300.
            float translationY = (float) scroll * (childParams.topMargin + height) / (height - childParams.topMargin);
            child.setTranslationY(translationY);
        }
        // True is returned even when the guard skipped the translation, so onLayoutChild still
        // stops at this app bar.
        return true;
    }
}
