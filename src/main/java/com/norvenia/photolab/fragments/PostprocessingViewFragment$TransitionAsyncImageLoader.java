package com.norvenia.photolab.fragments;

import android.content.Context;
import android.net.Uri;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.IAsyncImageLoader$OnLoaded;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;

/**
 * The collage view's image loader. It pairs each image other than the main result with the main
 * result, so a long press can cross-fade between them.
 */
class PostprocessingViewFragment$TransitionAsyncImageLoader extends SimpleAsyncImageLoader {
    PostprocessingViewFragment$MainDrawable mainDrawable;
    IAsyncImageLoader$OnLoaded callback;
    final PostprocessingViewFragment fragment;

    final int transitionDurationMillis;

    PostprocessingViewFragment$TransitionAsyncImageLoader(PostprocessingViewFragment f) {
        this.fragment = f;
        this.transitionDurationMillis = f.getResources().getInteger(R.integer.effect_long_press_transition_duration_millis);
        // Starts loading the main result at once, before the view asks for any image. Without a
        // result, nothing is preloaded.
        if (this.fragment.mResultInfo != null) {
            super.load(this.fragment.mResultInfo.mainProcessingResult.uri, null, new PostprocessingViewFragment$TransitionAsyncImageLoader$1(this, f));
        }
    }

    @Override
    public final void load(Uri key, StickerDrawable keyPreview, IAsyncImageLoader$OnLoaded onLoaded) {
        // The main result itself, or any load made without a result, passes straight through with
        // no fade.
        if (this.fragment.mResultInfo == null || this.fragment.mResultInfo.mainProcessingResult.uri.equals(key)) {
            super.load(key, keyPreview, onLoaded);
            return;
        }
        // Kept so that whichever of the two loads finishes last delivers the combined drawable.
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
        // Failures for watermark stickers are not reported.
        if (keyPreview instanceof WatermarkStickerDrawable) {
            return;
        }
        if (!Utils.isDead(this.fragment) && this.fragment.mResultInfo != null) {
            // Only a failure of the latest result starts the file check, and the task is given the
            // main result's uri to look for.
            if (key.equals(this.fragment.mResultInfo.getLastResultEvent().uri)) {
                new PostprocessingViewFragment$TransitionAsyncImageLoader$3(this, key, e).executeOnExecutor(Utils.SERIAL_EXECUTOR, new Uri[]{this.fragment.mResultInfo.mainProcessingResult.uri});
            }
        }
    }
}
