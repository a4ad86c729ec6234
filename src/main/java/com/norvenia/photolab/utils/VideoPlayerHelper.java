/*
 * Keeps one video player for a view and URI across screen lifecycle calls. start builds a new
 * player through VideoPlayerFactory and begins playback, and stop releases it. Depending on
 * Utils.keepPlayerOnPause, pause and resume either keep the player and toggle its volume or
 * release and rebuild it.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

public class VideoPlayerHelper {
    public final static String TAG = Utils.getTag(VideoPlayerHelper.class);

    private Context context;
    private Uri uri;
    public float volume = 1.0F;
    private final VideoPlayerFactory.SimplePlayerEventsListener listener;
    private SimpleExoPlayerView playerView;
    public SimpleExoPlayer player;

    public VideoPlayerHelper(Context context, SimpleExoPlayerView playerView, Uri uri, float volume, VideoPlayerFactory.SimplePlayerEventsListener listener) {
        this.context = context;
        this.playerView = playerView;
        this.uri = uri;
        this.volume = volume;
        this.listener = listener;
    }

    public final void start() {
        // Loading is shown first; later player events decide when the listener hides it.
        listener.onPlayingChanged(true);
        player = VideoPlayerFactory.create(context, playerView, uri, volume, listener);
        this.playerView.requestFocus(0);
        player.setPlayWhenReady(true);
    }

    public final void stop() {
        if (player != null) {
            listener.onPlayingChanged(true);
            player.release();
            player = null;
        }
    }

    public final void resume() {
        // With keepPlayerOnPause, resume restores the volume that pause set to 0; if no player
        // exists, or the setting is off, a new player is started.
        if (Utils.keepPlayerOnPause() && player != null) {
            player.setVolume(volume);
        } else {
            start();
        }
    }

    public final void pause() {
        if (!Utils.keepPlayerOnPause()) {
            stop();
        } else if (player != null) {
            player.setVolume(0F);
        }
    }

    /**
     * startIfEnabled and stopIfEnabled act only when keepPlayerOnPause is true, the case in which
     * pause and resume neither create nor release the player.
     */
    public final void startIfEnabled() {
        if (Utils.keepPlayerOnPause()) {
            start();
        }
    }

    public final void stopIfEnabled() {
        if (Utils.keepPlayerOnPause()) {
            stop();
        }
    }
}
