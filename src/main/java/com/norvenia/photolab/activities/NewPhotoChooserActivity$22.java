/*
 * Task that tells AdHelper's preload manager for the captured context to preload all ads. It makes
 * no activity availability check.
 */
package com.norvenia.photolab.activities;

import android.content.Context;

import com.norvenia.photolab.utils.AdHelper;

class NewPhotoChooserActivity$22 implements Runnable {
    final Context context;
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$22(NewPhotoChooserActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        AdHelper.getPreloadManager(this.context).preloadAll();
    }
}
