/*
 * Keeps a floating camera button pushed down by a fixed amount, namely the tab height plus the
 * grid divider plus half the button's own height. The translation is reapplied whenever the app
 * bar changes and during layout. It does not depend on the app bar's offset; each change only
 * rechecks and reapplies the same value.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.norvenia.aiportraits.R;

import java.util.List;

public class PhotoChooserCameraFabBehavior extends CoordinatorLayout.Behavior {
    /**
     * The -1 is always replaced in the constructor, which is the only one and reads two dimension
     * resources.
     */
    private float bottomOffset = -1;

    /**
     * The child must be an ImageButton, or the cast throws.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        ImageButton fab = (ImageButton) child;
        if (dependency instanceof AppBarLayout) {
            applyOffset(fab);
        }

        return false;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        ImageButton fab = (ImageButton) child;
        List<View> dependencies = parent.getDependencies(fab);
        for (int i = 0, z = dependencies.size(); i < z; i++){
            View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout) {
                // The loop stops at the first app bar for which the translation actually changed;
                // an unchanged value keeps it scanning the remaining dependencies.
                if(applyOffset(fab))
                    break;
            }
        }
        parent.onLayoutChild(fab, layoutDirection);
        return true;
    }

    public PhotoChooserCameraFabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        bottomOffset = res.getDimensionPixelSize(R.dimen.photo_chooser_tabs_height) + res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
    }

    private boolean applyOffset(ImageButton fab) {
        if (fab == null)
            return false;
        // Integer division halves the height, so 57 becomes 28. With an offset of 120 and a height
        // of 56, the translation is 120 + 28 = 148.
        float fabTransitionY = bottomOffset + fab.getHeight() / 2;
        // The translation is set, and true returned, only when the value differs from the current
        // one.
        if(fabTransitionY != fab.getTranslationY()){
            fab.setTranslationY(fabTransitionY);
            return true;
        }
        return false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }
}
