/*
 * Shows one processing result in a CollageView, or plays it in a video view when the result is an
 * MP4, with a floating button that asks PostprocessingActivity to apply the result. onViewCreated
 * wires the views and listeners, then calls updateContent, which can also be called later to
 * switch results. The nested loader keeps the main processing result in memory so that, for effect
 * and constructor results, a long press fades between the shown result and the main one. The
 * resumed flag and the lifecycle callbacks drive the video player.
 */
package com.norvenia.photolab.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.TooltipCompat;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerHelper;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.FileExtension;

import icepick.State;
import android.content.Context;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class PostprocessingViewFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(PostprocessingViewFragment.class);

    @State
    protected ResultInfo mResultInfo;

    /**
     * Package-private because the listener and loader classes read it directly; null before
     * onViewCreated.
     */
    CollageView collageView;
    private SimpleExoPlayerView videoView;
    /**
     * Replaced for each video result; null until the first one.
     */
    private VideoPlayerHelper videoPlayerHelper;

    private FloatingActionButton fab;
    /**
     * True only between onResume and onPause. A player created in updateContent starts only while
     * this is true.
     */
    private boolean resumed;

    /**
     * editorState may be null; updateContent then loads the image fresh instead of restoring
     * collage state.
     */
    public static PostprocessingViewFragment newInstance(ResultInfo info,
                                                         Bundle editorState, Postprocessing.Kind kind) {
        PostprocessingViewFragment fragment = new PostprocessingViewFragment();

        Bundle args = new Bundle();
        args.putParcelable(ResultInfo.EXTRA, info);
        // The same literal key is read back with getBundle in onViewCreated.
        args.putParcelable("EXTRA_COLLAGE", editorState);
        args.putParcelable(Postprocessing.Kind.EXTRA, kind);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.postprocessing_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle args = getArguments();
        Postprocessing.Kind kind = args.getParcelable(Postprocessing.Kind.EXTRA);

        // Keeps a value already restored from saved state; the arguments are used only when there
        // was none.
        if (savedInstanceState == null || mResultInfo == null) {
            mResultInfo = args.getParcelable(ResultInfo.EXTRA);
        }

        fab = view.findViewById(R.id.fab);
        TooltipCompat.setTooltipText(fab, fab.getContentDescription());
        // Shown only for non-original results; INVISIBLE keeps the button's layout space.
        fab.setVisibility(mResultInfo.isOriginal() ? View.INVISIBLE : View.VISIBLE);
        fab.setOnClickListener(new PostprocessingViewFragment$1(this));

        videoView = view.findViewById(R.id.videoView);

        collageView = view.findViewById(R.id.collageView);
        collageView.setAnimateImageChanging(false);
        collageView.setSupportZoom(true);
        collageView.setEditable(false);
        // Built after mResultInfo is set, because the loader's constructor starts loading the main
        // result only when mResultInfo is non-null.
        collageView.setImageLoader(new PostprocessingViewFragment.TransitionAsyncImageLoader(this));
        collageView.attachFab(fab);

        collageView.setOnStickerStateChangeListener(new PostprocessingViewFragment$2(this));

        if (Postprocessing.Kind.EFFECTS.equals(kind)
                || Postprocessing.Kind.CONSTRUCTOR.equals(kind)) {
            // holding the image cross-fades to the main processing result, releasing fades back
            collageView.setOnLongClickListener(new PostprocessingViewFragment$3(this));
            collageView.setOnTouchListener(new PostprocessingViewFragment$4(this));
        }

        // Editor state always comes from the arguments, even after recreation.
        updateContent(mResultInfo, args.getBundle("EXTRA_COLLAGE"));
    }

    public final void updateContent(ResultInfo resultInfo, Bundle editorState) {
        new StringBuilder("updateContent(): ").append(resultInfo);

        mResultInfo = resultInfo;

        // Before the view exists only the field, and the fab if present, are updated.
        if (collageView != null) {
            Uri uri = mResultInfo.getLastResultEvent().resultUri;
            // Only an mp4 extension counts as video; every other result is shown as an image.
            boolean isVideo = FileExtension.isMp4(FileExtension.getExtension(uri));

            videoView.setVisibility(isVideo ? View.VISIBLE : View.GONE);
            // Zoom is supported only for still images.
            collageView.setSupportZoom(!isVideo);

            if (videoPlayerHelper != null) {
                // The previous player is stopped first, whether or not the new result is a video.
                videoPlayerHelper.stop();
            }

            // Drawn from the start; the player callback then sets it to match whether playback is
            // running.
            collageView.setDrawBackground(true);
            if (isVideo) {
                videoPlayerHelper = new VideoPlayerHelper(getContext(), videoView, uri, 1.0f
                        , new PostprocessingViewFragment$5(this));
                // Started now only if already resumed; otherwise the lifecycle callbacks below
                // call into the helper.
                if (resumed) {
                    videoPlayerHelper.start();
                }
            }

            // Fresh load when there is no editor state, or for video unless Utils.isLargeDevice is
            // true; otherwise the collage is rebuilt from the saved state for this uri.
            if (editorState == null || (isVideo && !Utils.isLargeDevice())) {
                collageView.ignoreRestoredState = true;
                collageView.clear();
                collageView.setImageUri(uri);
            } else {
                collageView.restoreState(CollageView.stateFromBundle(editorState, uri));
            }
        }

        if (fab != null) {
            fab.setVisibility(mResultInfo.isOriginal() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (videoPlayerHelper != null) {
            videoPlayerHelper.resume();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        if (videoPlayerHelper != null) {
            videoPlayerHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoPlayerHelper != null) {
            videoPlayerHelper.startIfEnabled();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoPlayerHelper != null) {
            videoPlayerHelper.stopIfEnabled();
        }
    }

    /**
     * Image loader for the collage view that pairs each non-main result with the main processing
     * result. The main result is loaded once at construction into mainDrawable; loads of other
     * keys go through a wrapping callback, and whichever of the two bitmaps arrives last builds
     * the ExtendedTransitionDrawable that the long-press listeners animate.
     */
    static class TransitionAsyncImageLoader extends SimpleAsyncImageLoader {
        /**
         * Null until the main result's bitmap loads, and reset to null whenever that load starts
         * again.
         */
        PostprocessingViewFragment.MainDrawable mainDrawable;
        /**
         * The caller's callback for the latest non-main load; cleared once that result is
         * delivered as a transition or as a drawable.
         */
        IAsyncImageLoader.OnLoaded callback;
        final PostprocessingViewFragment fragment;

        /**
         * Passed to each transition drawable, so the fade in and the fade back use the same
         * duration.
         */
        final int transitionDurationMillis;

        TransitionAsyncImageLoader(PostprocessingViewFragment f) {
            this.fragment = f;
            this.transitionDurationMillis = f.getResources().getInteger(R.integer.effect_long_press_transition_duration_millis);
            if (this.fragment.mResultInfo != null) {
                // Started here, before any caller load, with no preview.
                super.load(this.fragment.mResultInfo.mainProcessingResult.resultUri, null, new PostprocessingViewFragment$TransitionAsyncImageLoader$1(this, f));
            }
        }

        @Override
        public final void load(Uri key, StickerDrawable keyPreview, IAsyncImageLoader.OnLoaded onLoaded) {
            // Main key, or no result yet: a plain load with the caller's callback and no
            // transition.
            if (this.fragment.mResultInfo == null || this.fragment.mResultInfo.mainProcessingResult.resultUri.equals(key)) {
                super.load(key, keyPreview, onLoaded);
                return;
            }
            // Overwrites any earlier pending callback, so only the latest load can receive a
            // transition from the main-load callback.
            this.callback = onLoaded;
            super.load(key, keyPreview, new PostprocessingViewFragment$TransitionAsyncImageLoader$2(this, onLoaded));
        }

        @Override
        public final Context getContext() {
            return this.fragment.getContext();
        }

        @Override
        public final CollageView getCollageView() {
            return this.fragment.collageView;
        }

        @Override
        public final void onLoadFailed(Uri key, StickerDrawable keyPreview, Exception e) {
            super.onLoadFailed(key, keyPreview, e);
            // Failures of watermark previews are not reported as result failures.
            if (keyPreview instanceof WatermarkStickerDrawable) {
                return;
            }
            if (!Utils.isDead(this.fragment) && this.fragment.mResultInfo != null) {
                // Only a failure of the latest result is checked; the file check runs on
                // Utils.SERIAL_EXECUTOR with the main result's uri.
                if (key.equals(this.fragment.mResultInfo.getLastResultEvent().resultUri)) {
                    new PostprocessingViewFragment$TransitionAsyncImageLoader$3(this, key, e).executeOnExecutor(Utils.SERIAL_EXECUTOR, new Uri[]{this.fragment.mResultInfo.mainProcessingResult.resultUri});
                }
            }
        }
    }

    /**
     * Bitmap drawable drawn under a scale about (pivotX, pivotY) followed by a shift of the same
     * amount; the loader callbacks set all four fields before wrapping it in a transition.
     */
    public static class MainDrawable extends BitmapDrawable {
        float scaleX;
        float scaleY;
        float pivotX;
        float pivotY;

        public MainDrawable(Resources res, Bitmap bitmap) {
            super(res, bitmap);
        }

        @Override
        public void draw(Canvas canvas) {
            // save with restoreToCount in finally keeps the transform from reaching later drawing
            // on the canvas, even if drawing throws.
            int restore = canvas.save();
            try {
                // Net effect per point: y maps to pivotY + scaleY × y; with pivotY −250 and scaleY
                // 2, rows 0 and 250 of the image land at −250 and 250.
                canvas.scale(this.scaleX, this.scaleY, this.pivotX, this.pivotY);
                canvas.translate(this.pivotX, this.pivotY);
                super.draw(canvas);
            } finally {
                canvas.restoreToCount(restore);
            }
        }
    }
}
