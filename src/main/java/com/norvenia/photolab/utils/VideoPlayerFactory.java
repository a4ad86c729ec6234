/*
 * Builds looping ExoPlayer instances for one URI and turns player events into the small
 * PlayerEventsListener interface. create wires a FirstFrameListener for the first rendered frame
 * and a LoopingEventsListener. Its parent, DelegateEventsListener, maps each playback state to
 * onBuffering, onReady or onEnded and forwards errors. SimplePlayerEventsListener folds those
 * calls into one onPlayingChanged(showLoading) flag for a loading indicator. create returns the
 * player prepared but does not set playWhenReady, so the caller decides when playback starts.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerFactory {

    /**
     * onEnded covers more than the end of playback: DelegateEventsListener also sends it for idle
     * and for ready-while-paused states.
     */
    public interface PlayerEventsListener {
        void onReady();
        void onBuffering();
        void onEnded();
        void onFirstFrame();
        void onError(ExoPlaybackException error);
    }

    public static abstract class SimplePlayerEventsListener implements PlayerEventsListener {

        /**
         * autoPlay is always true through the public constructor; with it, a ready player keeps
         * the loading flag on until the first frame has rendered.
         */
        private final boolean autoPlay;
        private boolean firstFrameRendered;

        public SimplePlayerEventsListener() {
            this(true);
        }

        private SimplePlayerEventsListener(boolean autoPlay) {
            this.autoPlay = autoPlay;
        }

        @Override
        public final void onReady() {
            // Example: READY before any frame gives onPlayingChanged(true), while the same READY
            // after onFirstFrame gives false.
            onPlayingChanged(autoPlay && !firstFrameRendered);
        }

        /**
         * Buffering, end, idle and paused-while-ready all show loading; only the first frame or a
         * later ready state hides it.
         */
        @Override
        public final void onBuffering() {
            onPlayingChanged(true);
        }

        @Override
        public final void onEnded() {
            onPlayingChanged(true);
        }

        @Override
        public final void onFirstFrame() {
            // firstFrameRendered is never reset, so after one first frame every later onReady
            // hides loading, even for a new player given the same listener.
            firstFrameRendered = true;
            onPlayingChanged(false);
        }

        /**
         * An error leaves the loading flag as it is.
         */
        @Override
        public void onError(ExoPlaybackException error) {
        }

        /**
         * Receives true when a loading indicator should be shown and false when video is showing.
         */
        public abstract void onPlayingChanged(boolean showLoading);
    }

    public static SimpleExoPlayer create(Context context, SimpleExoPlayerView playerView, Uri uri, float volume, PlayerEventsListener listener) {
        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection picks among video tracks using the bandwidth estimates of
        // bandwidthMeter.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create a default LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // 3. Create the player
        SimpleExoPlayer player =
                ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
        // The first-frame listener is attached before prepare so it is in place when the first
        // frame renders.
        player.addVideoListener(new FirstFrameListener(context, listener));
        playerView.setPlayer(player);

        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, ""), bandwidthMeterA);
        // Produces Extractor instances for parsing the media data.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // This is the MediaSource representing the media to be played.
        ExtractorMediaSource videoSource = new ExtractorMediaSource(uri,
                dataSourceFactory, extractorsFactory);
        // Prepare the player with the source.
        player.prepare(videoSource);

        // Volume is applied after prepare; VideoPlayerHelper later sets it to 0 and back to mute
        // and unmute.
        player.setVolume(volume);
        // loop is true here, so every player from create restarts from the beginning when it ends.
        player.addListener(new LoopingEventsListener(listener, player, true));
        return player;
    }

    public static class DelegateEventsListener extends Player.DefaultEventListener {

        final PlayerEventsListener listener;

        public DelegateEventsListener(PlayerEventsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.v("SVDTRACE", "onPlayerStateChanged, playWhenReady = "
                    + playWhenReady + ", playbackState = " + playbackState);
            // Every change is logged at verbose level. IDLE and ENDED both map to onEnded, and
            // READY maps to onReady only while playWhenReady is true.
            switch (playbackState) {
                case Player.STATE_BUFFERING:
                    if(listener != null) listener.onBuffering();
                    break;
                case Player.STATE_ENDED:
                    if(listener != null) listener.onEnded();
                    break;
                case Player.STATE_IDLE:
                    if(listener != null) listener.onEnded();
                    break;
                case Player.STATE_READY:
                    if(listener != null) {
                        if(playWhenReady) {
                            listener.onReady();
                        } else {
                            listener.onEnded();
                        }
                    }
                    break;
            }
        }

        @Override
        public final void onPlayerError(ExoPlaybackException error) {
            Log.e("EXO_MEM", "Exo error " + error.getMessage());
            error.printStackTrace();
            if(listener != null) listener.onError(error);
        }
    }

    static class LoopingEventsListener  extends DelegateEventsListener {

        final SimpleExoPlayer player;
        final boolean loop;

        LoopingEventsListener(PlayerEventsListener listener,
                              SimpleExoPlayer player, boolean loop) {
            super(listener);
            this.player = player;
            this.loop = loop;
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // super runs first so the listener sees onEnded before the seek back to 0.
            super.onPlayerStateChanged(playWhenReady, playbackState);

            if (playbackState == Player.STATE_ENDED) {
                player.seekTo(0L);
                // Seeking leaves playWhenReady as it was, so with loop set playback starts over;
                // without it the player pauses at position 0.
                if(!loop) {
                    player.setPlayWhenReady(false);
                }
            }
        }
    }

    static class FirstFrameListener implements SimpleExoPlayer.VideoListener {

        final Context context;
        final VideoPlayerFactory.PlayerEventsListener listener;

        FirstFrameListener(Context context, VideoPlayerFactory.PlayerEventsListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Size changes are ignored; only the first-frame event is used.
         */
        @Override
        public final void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        }

        @Override
        public final void onRenderedFirstFrame() {
            // Nothing is reported once Utils.isDestroyed says the context is gone.
            if(Utils.isDestroyed(context)) return;

            if(listener != null) {
                listener.onFirstFrame();
            }
        }
    }
}
