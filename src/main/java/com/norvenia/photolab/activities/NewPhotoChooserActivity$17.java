/*
 * Back-press handler that returns true when the activity already handles back. Otherwise, for a
 * Pro item with a loaded video ad, it consumes back only if the watch-video dialog's show call
 * returns true.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.fragments.ProCompositionWatchVideoDialogFragment;

class NewPhotoChooserActivity$17 implements BaseActivity.OnBackPressedListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$17(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean handleBackPressed(boolean isUp) {
        return NewPhotoChooserActivity.isBackHandled(this.activity)?true:(this.activity.isPro && this.activity.videoAdsClient != null && this.activity.videoAdsClient.isLoaded() && ProCompositionWatchVideoDialogFragment.show(this.activity));
    }
}
