/*
 * Deferred task that shows the photo chooser pager, skipped if the activity has become unavailable
 * by the time it runs.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$19 implements Runnable {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$19(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if(!Utils.isActivityUnavailable(this.activity)) {
            this.activity.showPhotoChooserPager();
        }
    }
}
