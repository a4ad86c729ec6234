// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; an error that stopped
// playback.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
