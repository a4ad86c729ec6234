/*
 * Click handler that asks the photo chooser pager fragment, looked up by its tag, to request
 * storage permission again. Nothing happens if the activity is unavailable or no usable fragment
 * with that tag is attached.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$21 implements View.OnClickListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$21(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            Fragment fragment = this.activity.getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
            // The instanceof test also rejects a null lookup result.
            if(fragment instanceof PhotoChooserPagerFragment && !Utils.isFragmentUnavailable(fragment)) {
                ((PhotoChooserPagerFragment)fragment).ensureStoragePermission(true);
            }

        }
    }
}
