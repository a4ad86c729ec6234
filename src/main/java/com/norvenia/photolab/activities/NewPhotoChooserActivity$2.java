/*
 * Click handler that opens the star tutorial and ignores clicks while Utils reports the activity
 * as unavailable.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$2 implements View.OnClickListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$2(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            this.activity.showStarTutorial();
        }
    }
}
