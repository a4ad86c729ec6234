/*
 * Deferred task that calls the activity's collapseToMiddle, without first checking whether the
 * activity is still available.
 */
package com.norvenia.photolab.activities;

class NewPhotoChooserActivity$14 implements Runnable {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$14(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.collapseToMiddle();
    }
}
