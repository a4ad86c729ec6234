package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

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
 * Image loader bound to the fragment. The Glide cache key comes from resultTrackingInfo, so each
 * result is cached separately. Without tracking info the key is null.
 */
public class ShareFragment$ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

    final ShareFragment fragment;

    protected ShareFragment$ExtendedAsyncImageLoader(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Context getContext() {
        return this.fragment.getActivity();
    }

    @Override
    public final CollageView getCollageView() {
        return this.fragment.collageView;
    }

    @Override
    public final void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
        if (!Utils.isDead(this.fragment)) {
            Log.e(TAG, "ExtendedAsyncImageLoader", e);
            // If the result image itself fails, the error is reported and the screen closes. A
            // failed watermark is replaced by the next stack entry, and this stops once the stack
            // is empty.
            if (!(stickerDrawable instanceof WatermarkStickerDrawable)) {
                Activity activity = this.fragment.getActivity();
                if (activity instanceof ShareActivity) {
                    // the result image could not be loaded: report the error and close the screen
                    Double sessionId = ((ShareActivity) activity).getInputSessionId();
                    // Only a present session id other than -1 gets the error event. The activity
                    // finishes either way.
                    if (sessionId != null && sessionId != -1d) {
                        EventBus.getDefault().e(new ProcessingErrorEvent(sessionId, Utils.hasExternalStorage() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                    }

                    activity.finish();
                }
            } else {
                this.fragment.removeWatermarkSticker();
                this.fragment.addWatermarkSticker();
            }
        }
    }

    @Override
    public final void onImageDisplayed(StickerDrawable stickerDrawable) {
        // Requests are resumed on every displayed image, not only in onResume.
        GlideUtils.resumeRequests(this.fragment.collageView);
        if (stickerDrawable instanceof WatermarkStickerDrawable) {
            if (!Utils.isDead(this.fragment)) {
                if (this.fragment.isWatermarkRemovable(this.fragment.getActivity())) {
                    // The tip is shown only for a watermark, only while it is removable, and only
                    // after a first-time setup, since canShowWatermarkTip stays false after
                    // recreation.
                    if (this.fragment.canShowWatermarkTip) {
                        this.fragment.collageView.postDelayed(this.fragment.watermarkTipRunnable, 2000L);
                    }
                }
            }
        }
    }

    @Override
    public final Key getCacheKey(Uri uri) {
        return this.fragment.resultTrackingInfo == null ? null : new ObjectKey(this.fragment.resultTrackingInfo);
    }

    @Override
    public final int getDisplayIndex() {
        return 200;
    }
}
