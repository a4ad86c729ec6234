/*
 * Coordinator behavior that lifts a floating action button above a bottom panel, a snackbar or the
 * collage container. layoutDependsOn registers those views as dependencies; when one changes,
 * onDependentViewChanged recomputes the needed offset over all dependencies and animates the
 * button there, remembering the last target so an unchanged value starts no animation.
 */
package com.norvenia.stickers.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.Utils;

import java.util.List;

public class ResultFloatingActionButtonBehavior extends FloatingActionButton.Behavior {
    private ValueAnimator animator;
    private float translationY;
    /**
     * Public switch read by isCollageContainer; when false the collage container neither counts as
     * a dependency nor moves the button.
     */
    public boolean collageEnabled = true;

    /**
     * A bottom panel no taller than this (2 dp in pixels) is treated as collapsed and does not
     * push the button.
     */
    private final int minHeight = Utils.dpToPx(2);

    public ResultFloatingActionButtonBehavior() {
        super();
    }

    public ResultFloatingActionButtonBehavior(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, final FloatingActionButton child, View dependency) {
        if ((isDependency(dependency) || isCollageContainer(dependency)
                || dependency == child
                || dependency instanceof CollageView) && child.getVisibility() == View.VISIBLE) {

            List<View> dependencies = parent.getDependencies(child);
            final int count = dependencies.size();
            // Offsets are negative upward and combined with min, so the largest lift wins and the
            // button never moves below its rest position.
            float translationY = 0;
            for (int i = 0; i < count; i++) {
                dependency = dependencies.get(i);
                if (isDependency(dependency) && parent.doViewsOverlap(child, dependency)) {
                    if (isBottomPanel(dependency)) {
                        if(dependency.getHeight() > minHeight) {
                            // A panel top at 1800 and a button bottom at 1850 give -50, raising
                            // the button just clear of the panel.
                            translationY = Math.min(translationY, dependency.getTop() - child.getBottom());
                        }
                    } else {
                        // A snackbar sliding in at translation 150 with height 150 gives 0, and
                        // once settled at translation 0 gives -150.
                        translationY = Math.min(translationY, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
                    }
                } else if (isCollageContainer(dependency)) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) dependency.getLayoutParams();
                    // The collage container needs no overlap; a bottom margin of 100 lifts the
                    // button by 50, using integer division.
                    translationY = Math.min(translationY, - lp.bottomMargin / 2);
                }
            }

            if (this.translationY != translationY) {
                float currentTranslationY = ViewCompat.getTranslationY(child);

                // A running animation is cancelled and the new one starts from the button's
                // current translation, so retargeting mid-move does not jump.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }

                if (animator == null) {
                    animator = new ValueAnimator();
                    animator.setInterpolator(new FastOutSlowInInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ViewCompat.setTranslationY(child, (Float) animation.getAnimatedValue());
                        }
                    });
                }

                animator.setFloatValues(currentTranslationY, translationY);
                animator.start();
                this.translationY = translationY;
            }
        }

        return false;
    }

    private static boolean isDependency(View view) {
        return isBottomPanel(view) || view instanceof Snackbar.SnackbarLayout;
    }

    private static boolean isBottomPanel(View view) {
        return view instanceof FrameLayout && view.getId() == R.id.bottom_panel;
    }

    private boolean isCollageContainer(View view) {
        return collageEnabled && view instanceof FrameLayout && view.getId() == R.id.collageViewContainer;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return isDependency(dependency) || isCollageContainer(dependency) || dependency instanceof CollageView;
    }
}
