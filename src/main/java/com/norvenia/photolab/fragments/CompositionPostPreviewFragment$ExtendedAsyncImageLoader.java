package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;

import org.greenrobot.eventbus.EventBus;

/**
 * Loads collage images and reports load failures to the share flow.
 */
public class CompositionPostPreviewFragment$ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {
        final CompositionPostPreviewFragment fragment;
        private final Context context;

        public CompositionPostPreviewFragment$ExtendedAsyncImageLoader(CompositionPostPreviewFragment fragment, Context context) {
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
            // Failures arriving after the fragment has died are dropped.
            if (Utils.isDead(fragment))
                return;

            if (stickerDrawable instanceof WatermarkStickerDrawable) {
                // Ignore watermarks
                return;
            }

            final Activity activity = fragment.getActivity();
            if (activity instanceof ShareActivity) {
                // A null or -1 session id means there is nothing to report. The activity still
                // finishes either way.
                final Double inputSessionId = ((ShareActivity) activity).getInputSessionId();
                if (inputSessionId != null && inputSessionId != -1) {
                    // Unmounted external storage is reported separately from an unreadable image.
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
            // Same URI with different tracking info caches separately. No tracking info gives a
            // null key.
            return fragment.resultTrackingInfo == null ? null : new ObjectKey(fragment.resultTrackingInfo);
        }

        @Override
        public final int getDisplayIndex() {
            return 200;
        }
    }
