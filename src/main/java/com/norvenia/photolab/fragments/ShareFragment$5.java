/*
 * Passes each playing-state change of the video to setDrawBackground, so the collage background is
 * drawn only while the video plays. Changes that arrive after the fragment is gone are ignored.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerFactory;

class ShareFragment$5 extends VideoPlayerFactory.SimplePlayerEventsListener {

    final ShareFragment fragment;

    ShareFragment$5(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPlayingChanged(boolean isPlaying) {
        if (!Utils.isDead(this.fragment)) {
            this.fragment.collageView.setDrawBackground(isPlaying);
        }
    }
}
