/*
 * Deferred task that snaps a partly scrolled app bar to its middle position. It acts only when the
 * bar uses a CustomBehavior and permissions are granted.
 */
package com.norvenia.photolab.activities;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$15 implements Runnable {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$15(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!Utils.isActivityUnavailable(this.activity)) {
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)this.activity.appBarLayout.getLayoutParams()).getBehavior();
            if(behavior instanceof CustomBehavior) {
                CustomBehavior customBehavior = (CustomBehavior)behavior;
                // A fully expanded or fully collapsed bar is left alone, so only in-between
                // positions are snapped; the extra 0 argument is passed as is.
                if(!customBehavior.isExpanded() && !customBehavior.isCollapsed(this.activity.appBarLayout) && !this.activity.mNoPermissions) {
                    customBehavior.goMiddlePosition(this.activity.coordinatorLayout, this.activity.appBarLayout, 0);
                }
            }

        }
    }
}
