/*
 * Makes the collage view draw its background only while the video player is playing.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerFactory;

class PostprocessingViewFragment$5 extends VideoPlayerFactory.SimplePlayerEventsListener {
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$5(PostprocessingViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPlayingChanged(boolean isPlaying) {
        // Skipped once Utils.isDead reports the fragment, so a late player event does not touch
        // its view.
        if (!Utils.isDead(this.fragment)) {
            this.fragment.collageView.setDrawBackground(isPlaying);
        }
    }
}
