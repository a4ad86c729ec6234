/*
 * Player event listener that passes the playing state to the collage view's setDrawBackground, and
 * ignores events once the fragment is dead.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerFactory;

class CompositionPostPreviewFragment$1 extends VideoPlayerFactory.SimplePlayerEventsListener {
    final CompositionPostPreviewFragment fragment;

    CompositionPostPreviewFragment$1(CompositionPostPreviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPlayingChanged(boolean isPlaying) {
        if (Utils.isDead(this.fragment)) return;
        this.fragment.collageView.setDrawBackground(isPlaying);
    }
}
