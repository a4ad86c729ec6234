// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; selects the tracks to play.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
