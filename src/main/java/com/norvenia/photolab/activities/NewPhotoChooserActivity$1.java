/*
 * Forwards the video player's playing-state changes to the activity's loading views, and ignores
 * any callback that arrives while Utils reports the activity as unavailable.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerFactory;

class NewPhotoChooserActivity$1 extends VideoPlayerFactory.SimplePlayerEventsListener {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$1(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPlayingChanged(boolean isPlaying) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            this.activity.updateLoadingViews(isPlaying);
        }

    }
}
