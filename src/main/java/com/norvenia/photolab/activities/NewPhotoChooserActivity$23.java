/*
 * Deferred task that shows the star tutorial only if, at run time, the activity is still available
 * and was not resumed recently.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$23 implements Runnable {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$23(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!Utils.isActivityUnavailable(this.activity) && !this.activity.wasResumedRecently()) {
            this.activity.showStarTutorial();
        }
    }
}
