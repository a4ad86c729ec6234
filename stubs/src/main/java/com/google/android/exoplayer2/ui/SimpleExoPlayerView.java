// Stand-in for ExoPlayer 2's player view (com.google.android.exoplayer2.ui.SimpleExoPlayerView), which no registry
// serves: a frame holding a content frame (id exo_content_frame, looked up by name in the app's resources) that
// shows the player's rendered frame, scaled as the resize mode says; empty until a frame is rendered.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * Shows only the bitmap the player hands over at its first rendered frame, unlike ExoPlayer's
 * view, which draws each video frame onto a surface and adds playback controls; fixed-width and
 * fixed-height modes just fit-center here instead of resizing the frame to the video's aspect
 * ratio.
 */
public class SimpleExoPlayerView extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;
    public static final int RESIZE_MODE_FIXED_WIDTH = 1;
    public static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    public static final int RESIZE_MODE_FILL = 3;
    public static final int RESIZE_MODE_ZOOM = 4;

    private final FrameLayout contentFrame;
    private final ImageView frameView;
    private SimpleExoPlayer player;

    public SimpleExoPlayerView(Context context) {
        this(context, null);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleExoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        contentFrame = new FrameLayout(context);
        int id = context.getResources().getIdentifier("exo_content_frame", "id", context.getPackageName());
        if (id != 0) {
            contentFrame.setId(id);
        }
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        contentFrame.addView(frameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(final SimpleExoPlayer player) {
        this.player = player;
        frameView.setImageBitmap(null);
        if (player != null) {
            player.addVideoListener(new SimpleExoPlayer.VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
                }

                @Override
                public void onRenderedFirstFrame() {
                    if (SimpleExoPlayerView.this.player == player) {
                        frameView.setImageBitmap(player.getRenderedFrame());
                    }
                }
            });
        }
    }

    public void setResizeMode(int resizeMode) {
        switch (resizeMode) {
            case RESIZE_MODE_FILL:
                frameView.setScaleType(ImageView.ScaleType.FIT_XY);
                break;
            case RESIZE_MODE_ZOOM:
                frameView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            default:
                frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
        }
    }
}
