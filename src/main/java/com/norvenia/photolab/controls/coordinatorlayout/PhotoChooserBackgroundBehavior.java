/*
 * Moves a child that is anchored to the app bar vertically, in proportion to the app bar's current
 * scroll offset. The shift is applied on every app bar change and again during layout. It applies
 * only when the app bar's first child is a CollapsingToolbarLayout whose own first child is the
 * app's Toolbar. The scale factor makes the child move more slowly than the app bar.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.Toolbar;

import java.util.List;

public class PhotoChooserBackgroundBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserBackgroundBehavior() {
        super();
    }

    public PhotoChooserBackgroundBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Depending on every AppBarLayout makes the coordinator call onDependentViewChanged whenever
     * the app bar scrolls.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    /**
     * This returns false even after changing the translation, because the child's size and
     * position are not changed.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            syncTranslationWithAppBar((AppBarLayout) dependency, child);
        }
        return false;
    }

    /**
     * Translation is applied from the first app bar that accepts it, and then the child is laid
     * out by the coordinator's default logic. Returning true means the base class's own layout is
     * not run.
     */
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
        // Only children whose anchor is this app bar are moved.
        if (!(childLayoutParams instanceof CoordinatorLayout.LayoutParams)
                || ((CoordinatorLayout.LayoutParams) childLayoutParams).getAnchorId() != dependency.getId()) {
            return false;
        }

        ViewGroup.LayoutParams cslp = dependency.getLayoutParams();
        if (!(cslp instanceof CoordinatorLayout.LayoutParams)) {
            return false;
        }
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) cslp).getBehavior();

        if (!(behavior instanceof AppBarLayout.Behavior)) {
            return false;
        }

        // The offset is 0 when the app bar is fully expanded and grows more negative as it
        // collapses.
        float offsetDelta = (float) ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset();

        View headerLayout = dependency.getChildAt(0);
        if (!(headerLayout instanceof CollapsingToolbarLayout)) {
            return false;
        }

        View headerView = ((CollapsingToolbarLayout) headerLayout).getChildAt(0);
        if (!(headerView instanceof Toolbar)) {
            return false;
        }

        float headerHeight = headerView.getHeight();
        // This is the part of the app bar above the toolbar, which is what can collapse.
        float collapsableRange = dependency.getHeight() - headerHeight;
        if (collapsableRange <= 0) {
            return false;
        }

        // Example: app bar 600 and toolbar 100 give a range of 500 and a scroll of 400; an offset
        // of -250 then moves the child by -250*400/500 = -200.
        float scroll = collapsableRange - headerHeight;
        // This guard and the one above rule out division by zero and any reversed or zero scale.
        if (scroll <= 0) {
            return false;
        }

        child.setTranslationY(offsetDelta * scroll / collapsableRange);

        return true;
    }

}
