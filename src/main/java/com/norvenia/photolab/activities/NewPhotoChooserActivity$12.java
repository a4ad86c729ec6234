/*
 * Click handler that toggles the app bar when it uses a CustomBehavior and permissions are
 * granted. A bar that is not fully expanded is animated open, and an expanded one is sent to the
 * middle position. In any other state the click does nothing.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$12 implements View.OnClickListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$12(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            // The cast assumes appBarLayout's layout params are CoordinatorLayout params, and
            // there is no null check on appBarLayout here.
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams)this.activity.appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior layoutBehavior = lp.getBehavior();
            if(layoutBehavior instanceof CustomBehavior) {
                CustomBehavior behavior = (CustomBehavior)layoutBehavior;
                if(!this.activity.mNoPermissions) {
                    if(!behavior.isExpanded()) {
                        this.activity.appBarLayout.setExpanded(true, true);
                        return;
                    }

                    behavior.goMiddlePosition(this.activity.coordinatorLayout, this.activity.appBarLayout);
                }
            }

        }
    }
}
