// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2.SimpleExoPlayer), which no registry serves. There is no
// video decoder here: prepare() fetches the video's first frame (MediaMetadataRetriever, off the main thread) and
// the player's view shows it as a still. State changes go to the listeners set: BUFFERING on prepare, then READY
// and the first frame rendered, or an error and IDLE when no frame can be had.
package com.google.android.exoplayer2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This stub never plays past the still frame, so setPlayWhenReady starts nothing and STATE_ENDED
 * is never reached, unlike a real ExoPlayer.
 */
public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1f;
    private boolean released;
    private Bitmap firstFrame;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void addListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyState();
        }
    }

    /** No more events; the shown frame is dropped. */
    public void release() {
        released = true;
        eventListeners.clear();
        videoListeners.clear();
        firstFrame = null;
    }

    public void prepare(ExtractorMediaSource source) {
        final Uri uri = source.getUri();
        setState(STATE_BUFFERING);
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                Exception failure = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    String scheme = uri.getScheme();
                    if ("http".equals(scheme) || "https".equals(scheme)) {
                        retriever.setDataSource(uri.toString(), new HashMap<String, String>());
                    } else {
                        retriever.setDataSource(context, uri);
                    }
                    frame = retriever.getFrameAtTime(0);
                } catch (RuntimeException e) {
                    failure = e;
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
                final Bitmap result = frame;
                final Exception error = failure;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFrameLoaded(result, error);
                    }
                });
            }
        }, "SimpleExoPlayer");
        loader.setDaemon(true);
        loader.start();
    }

    private void onFrameLoaded(Bitmap frame, Exception error) {
        if (released) {
            return;
        }
        if (frame == null) {
            ExoPlaybackException exception = new ExoPlaybackException("No video frame could be read", error);
            for (EventListener listener : eventListeners) {
                listener.onPlayerError(exception);
            }
            setState(STATE_IDLE);
            return;
        }
        firstFrame = frame;
        for (VideoListener listener : videoListeners) {
            // Always reports a pixel aspect ratio of 1, whatever the video's own, where ExoPlayer
            // reports the decoded video's actual ratio.
            listener.onVideoSizeChanged(frame.getWidth(), frame.getHeight(), 1f);
        }
        setState(STATE_READY);
        for (VideoListener listener : videoListeners) {
            listener.onRenderedFirstFrame();
        }
    }

    /** A still shows the same frame at any position. */
    public void seekTo(long positionMs) {
    }

    /**
     * The volume is stored but never applied, since this stub plays no audio.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    /** The frame the player's view shows, once rendered; null before or after release. */
    public Bitmap getRenderedFrame() {
        return firstFrame;
    }

    private void setState(int state) {
        playbackState = state;
        notifyState();
    }

    private void notifyState() {
        for (EventListener listener : eventListeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
