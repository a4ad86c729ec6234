/*
 * Click handler that reports a permission denial to the activity's PhotoChooser, then may reopen
 * the app bar unless permissions are missing. A CustomBehavior bar that is not collapsed is left
 * where it is. Otherwise any nested scroll is ended first, and the bar goes to the middle position
 * when the original layout has one, else it expands fully.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$10 implements View.OnClickListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$10(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            PhotoChooser photoChooser = NewPhotoChooserActivity.getPhotoChooser(this.activity);
            if(photoChooser != null) {
                photoChooser.onPermissionDenied();
            }

            // mNoPermissions keeps the bar in place; the null check guards the layout-params cast
            // below.
            if(this.activity.appBarLayout != null && !this.activity.mNoPermissions) {
                CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)this.activity.appBarLayout.getLayoutParams();
                CoordinatorLayout.Behavior behavior = lp.getBehavior();
                boolean isCustom = behavior instanceof CustomBehavior;
                if(!isCustom || ((CustomBehavior)behavior).isCollapsed(this.activity.appBarLayout)) {
                    if(behavior != null) {
                        // The type argument 0 ends a touch-driven nested scroll before the bar is
                        // moved by code.
                        behavior.onStopNestedScroll(this.activity.coordinatorLayout, this.activity.appBarLayout, this.activity.appBarLayout, 0);
                    }

                    if(this.activity.mWithOriginalLayout && isCustom) {
                        CustomBehavior customBehavior = (CustomBehavior)behavior;
                        // A middle position of 0 counts as none, so control falls through to a
                        // full animated expand.
                        if(customBehavior.getMiddlePosition() != 0) {
                            customBehavior.goMiddlePosition(this.activity.coordinatorLayout, this.activity.appBarLayout);
                            return;
                        }
                    }

                    this.activity.appBarLayout.setExpanded(true, true);
                }
            }
        }
    }
}
