/*
 * Fragment that previews a finished result in a read-only CollageView, and adds an ExoPlayer video
 * view when the result URI has a video extension. onCreateView reads the tracking info, image URI
 * and audio volume from the arguments. onViewCreated configures the collage, builds the video
 * helper and, on first creation only, loads either a saved collage bundle or the single image. The
 * lifecycle callbacks start, resume, pause and stop the video helper. ExtendedAsyncImageLoader
 * feeds the collage and keys its cache by the tracking info; when a non-watermark image fails to
 * load, it reports a processing error and closes a ShareActivity host.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerHelper;
import com.norvenia.photolab.utils.VideoProxy;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UriHelper;

import icepick.State;
import android.app.Activity;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import org.greenrobot.eventbus.EventBus;

public class CompositionPostPreviewFragment extends ToolbarFragment {
    public static final String tag = Utils.getTag(CompositionPostPreviewFragment.class);

    /**
     * Package-private so the player listener and the image loader can reach it.
     */
    CollageView collageView;
    private VideoPlayerHelper videoPlayerHelper;
    /**
     * Taken from the arguments; it serves as the image cache key and also decides whether video
     * goes through the proxy.
     */
    String resultTrackingInfo;
    private Uri imageUri;
    /**
     * Playback volume from the "audio_volume" argument, handed to VideoPlayerHelper and saved by
     * the Icepick helper.
     */
    @State float mVolume;
    private boolean isVideo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created, because a null Bundle would throw on
        // the first read.
        Bundle trackingBundle = getArguments();
        resultTrackingInfo = trackingBundle.getString("result_tracking_info");
        imageUri = trackingBundle.getParcelable("EXTRA_IMAGE_URI");
        mVolume = trackingBundle.getFloat("audio_volume");
        // Video mode is chosen from the URI's file extension alone.
        isVideo = FileExtension.isVideo(FileExtension.getExtension(imageUri));
        return inflater.inflate(R.layout.fragment_composition_post_preview, container, false);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = getContext();
        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        // Editing and zoom are turned off, so the collage is display-only.
        collageView.setEditable(false);
        collageView.setSupportZoom(false);
        collageView.setClipImageBounds(true);
        collageView.setImageLoader(new CompositionPostPreviewFragment.ExtendedAsyncImageLoader(this, getContext()));

        if (isVideo) {
            SimpleExoPlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            // The proxy is used only for URIs without tracking info that are not file URIs. A
            // remote video with no tracking info streams through VideoProxy, while a local file or
            // a tracked result plays directly.
            String proxyUrl = Utils.isEmpty(resultTrackingInfo) && !UriHelper.isFileUri(imageUri) ?
                    VideoProxy.getProxyUrl(context, imageUri.toString()) : null;
            // Falls back to the original URI when no proxy URL was produced.
            final Uri uri = Utils.isEmpty(proxyUrl) ? imageUri : Utils.parseUri(proxyUrl);
            videoPlayerHelper = new VideoPlayerHelper(context, videoView, uri, mVolume,
                    new CompositionPostPreviewFragment$1(this));
        }

        // Content is loaded only on first creation.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                // A saved collage bundle takes precedence over the single image URI.
                Bundle collageBundle = arguments.getBundle("EXTRA_COLLAGE");
                if (collageBundle != null) {
                    collageView.loadFromBundle(collageBundle);
                } else {
                    final Uri resultUri = arguments.getParcelable("EXTRA_IMAGE_URI");
                    collageView.setImageUri(resultUri);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The toolbar is shown only for ToolbarActivity hosts that Utils.ensureUnlocked accepts.
        if (activity instanceof ToolbarActivity && Utils.ensureUnlocked(activity)) {
            ((ToolbarActivity)activity).showToolbar();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("signature", resultTrackingInfo);
    }

    @Override
    public void onResume() {
        super.onResume();
        // videoPlayerHelper is null for non-video results, so each lifecycle hook checks it first.
        if (videoPlayerHelper != null) {
            videoPlayerHelper.resume();
        }
    }

    @Override
    public void onPause() {
        if (videoPlayerHelper != null) {
            videoPlayerHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoPlayerHelper != null) {
            // startIfEnabled and stopIfEnabled pair with onStart and onStop, while resume and
            // pause pair with onResume and onPause.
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
     * Image loader for the collage that looks up collageView on the fragment at each call, so it
     * always uses the fragment's current view.
     */
    public static class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
            final CompositionPostPreviewFragment fragment;
            private final Context context;

            public ExtendedAsyncImageLoader(CompositionPostPreviewFragment fragment, Context context) {
                super();
                this.fragment = fragment;
                this.context = context;
            }

            @Override
            public final Context getContext() {
                return this.context;
            }

            @Override
            public final CollageView getCollageView() {
                return fragment.collageView;
            }

            @Override
            public final void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
                // Failures arriving after the fragment is dead are dropped.
                if (Utils.isDead(fragment))
                    return;

                // A watermark that fails to load does not abort the preview.
                if (stickerDrawable instanceof WatermarkStickerDrawable) {
                    // Ignore watermarks
                    return;
                }

                final Activity activity = fragment.getActivity();
                // Only a ShareActivity host is finished; with any other host the failure has no
                // effect here.
                if (activity instanceof ShareActivity) {
                    final Double inputSessionId = ((ShareActivity) activity).getInputSessionId();
                    // A null or -1 session id skips the error event, but the activity is still
                    // finished.
                    if (inputSessionId != null && inputSessionId != -1) {
                        // The error type depends on storage: mounted external storage gives
                        // CouldNotOpenImageException, otherwise ExternalStorageAbsent.
                        EventBus.getDefault().post(new ProcessingErrorEvent(inputSessionId, Utils.isExternalStorageMounted() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                    }
                    activity.finish();
                }
            }

            @Override
            public final void onImageDisplayed(StickerDrawable stickerDrawable) {
                GlideUtils.onCollageImageLoaded(fragment.collageView);
            }

            @Override
            public final Key getCacheKey(Uri uri) {
                // Without tracking info there is no cache key; otherwise the tracking string is
                // the key, so images with the same info share a cache entry.
                return fragment.resultTrackingInfo == null ? null : new ObjectKey(fragment.resultTrackingInfo);
            }

            @Override
            public final int getDisplayIndex() {
                // Every image gets the same display index, 200.
                return 200;
            }
        }
}
