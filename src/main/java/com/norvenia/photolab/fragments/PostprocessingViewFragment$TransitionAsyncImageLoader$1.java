/*
 * Receives the loader's load of the main processing result, which starts when the loader is built.
 * When that bitmap arrives it becomes the loader's mainDrawable. If a load of another result is
 * still waiting (callback set) and the collage view shows a plain drawable, that drawable and the
 * main one are combined into an ExtendedTransitionDrawable, with the main image fitted to the
 * shown image's size, and delivered through the waiting callback.
 */
package com.norvenia.photolab.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.photolab.controls.ExtendedTransitionDrawable;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.IAsyncImageLoader;

class PostprocessingViewFragment$TransitionAsyncImageLoader$1 implements IAsyncImageLoader.OnLoaded {
    final PostprocessingViewFragment.TransitionAsyncImageLoader loader;
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$TransitionAsyncImageLoader$1(PostprocessingViewFragment.TransitionAsyncImageLoader loader, PostprocessingViewFragment postprocessingViewFragment) {
        this.loader = loader;
        this.fragment = postprocessingViewFragment;
    }

    @Override
    public final boolean onLoaded(Uri key, Bitmap bitmap) {
        return false;
    }

    @Override
    public final void onLoadStarted() {
        // Clearing mainDrawable first makes the other-result callback pass plain bitmaps through
        // until this load finishes.
        this.loader.mainDrawable = null;
        if (!Utils.isDead(this.loader.fragment) || this.loader.fragment.collageView != null) {
            Drawable drawable = this.loader.fragment.collageView.getImageDrawable();
            if (drawable instanceof ExtendedTransitionDrawable) {
                // Drops an existing transition and shows its first layer alone, so the view does
                // not keep a transition to an old main image.
                this.loader.fragment.collageView.setImageDrawable(((ExtendedTransitionDrawable) drawable).getDrawable(0));
            }
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        // Null or recycled bitmaps leave mainDrawable null, so later loads stay plain.
        if (!Utils.isDead(this.loader.fragment) && bitmap != null && !bitmap.isRecycled()) {
            this.loader.mainDrawable = new PostprocessingViewFragment.MainDrawable(this.loader.fragment.getResources(), bitmap);
            // callback is non-null only while a load of another result has not yet been delivered
            // as a transition or drawable.
            if (this.loader.callback != null) {
                Drawable source = this.loader.fragment.collageView.getImageDrawable();
                // Only a plain image is wrapped; if the view is empty or already holds a
                // transition, nothing happens and the callback stays set.
                if (source != null && !(source instanceof ExtendedTransitionDrawable)) {
                    if (this.loader.mainDrawable != null) {
                        int srcWidth = source.getIntrinsicWidth();
                        int srcHeight = source.getIntrinsicHeight();
                        int trgtWidth = this.loader.mainDrawable.getIntrinsicWidth();
                        int trgtHeight = this.loader.mainDrawable.getIntrinsicHeight();
                        this.loader.mainDrawable.pivotY = 0.0f;
                        this.loader.mainDrawable.pivotX = 0.0f;
                        this.loader.mainDrawable.scaleY = 1.0f;
                        this.loader.mainDrawable.scaleX = 1.0f;
                        // Equal sizes keep scale 1 and pivot 0; the positive-size checks skip the
                        // fit when either drawable reports no intrinsic size, avoiding division by
                        // zero.
                        if ((srcWidth != trgtWidth || srcHeight != trgtHeight) && srcWidth > 0 && srcHeight > 0 && trgtWidth > 0 && trgtHeight > 0) {
                            // Positive delta means the shown image has a larger width-to-height
                            // ratio than the main one.
                            float delta = (((float) srcWidth) / 1.0f) / ((float) srcHeight) - (((float) trgtWidth) / 1.0f) / ((float) trgtHeight);
                            if (delta > 0.0f) {
                                // Example: shown 1000x500, main 500x500 gives delta 2 − 1 = 1, so
                                // pivotY = 250 × (1 − 2) = −250 and scaleY = 500 / (500 × 500 /
                                // 1000) = 2.
                                this.loader.mainDrawable.pivotY = ((float) (trgtHeight >> 1)) * ((((float) srcHeight) / 1.0f) / ((float) trgtHeight) - (((float) srcWidth) / 1.0f) / ((float) trgtWidth));
                                this.loader.mainDrawable.scaleY = ((float) trgtHeight) / (((float) srcHeight) * ((float) trgtWidth) / ((float) srcWidth));
                            } else {
                                // Example: shown 200x200 and main 400x400 give delta 0 and land
                                // here, with pivotX = 200 × (0.5 − 0.5) = 0 and scaleX = 400 / 400
                                // = 1.
                                this.loader.mainDrawable.pivotX = ((float) (trgtWidth >> 1)) * ((((float) srcWidth) / 1.0f) / ((float) trgtWidth) - (((float) srcHeight) / 1.0f) / ((float) trgtHeight));
                                this.loader.mainDrawable.scaleX = ((float) trgtWidth) / (((float) srcWidth) * ((float) trgtHeight) / ((float) srcHeight));
                            }
                        }
                        source = new ExtendedTransitionDrawable(source, this.loader.mainDrawable, this.loader.transitionDurationMillis);
                        // Bounded to the shown image's intrinsic size, the size the fit above was
                        // computed for.
                        source.setBounds(0, 0, srcWidth, srcHeight);
                    }
                    this.loader.callback.onDrawableLoaded(source);
                    // Cleared after delivery so the same callback is not served twice.
                    this.loader.callback = null;
                }
            }
        }
    }

    @Override
    public final void onDrawableLoaded(Drawable drawable) {
    }
}
