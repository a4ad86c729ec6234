/*
 * Stands between the loader and the caller's callback for any result other than the main
 * processing result. If the main image is loaded and not recycled when this result's bitmap
 * arrives, the two are combined into an ExtendedTransitionDrawable, with the main image fitted to
 * this bitmap's size, and handed to the caller as a drawable. Otherwise the raw bitmap is passed
 * on and the loader's callback stays set, so the main-load callback can build the transition
 * later.
 */
package com.norvenia.photolab.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.photolab.controls.ExtendedTransitionDrawable;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.IAsyncImageLoader;

class PostprocessingViewFragment$TransitionAsyncImageLoader$2 implements IAsyncImageLoader.OnLoaded {
    final PostprocessingViewFragment.TransitionAsyncImageLoader loader;
    final IAsyncImageLoader.OnLoaded onLoaded;

    PostprocessingViewFragment$TransitionAsyncImageLoader$2(PostprocessingViewFragment.TransitionAsyncImageLoader loader, IAsyncImageLoader.OnLoaded onLoaded) {
        this.loader = loader;
        this.onLoaded = onLoaded;
    }

    @Override
    public final boolean onLoaded(Uri key, Bitmap bitmap) {
        return false;
    }

    @Override
    public final void onLoadStarted() {
        if (!Utils.isDead(this.loader.fragment) || this.loader.fragment.collageView != null) {
            // Empties the view as the load starts, so the previous result is not left on screen
            // meanwhile.
            this.loader.fragment.collageView.setImageDrawable(null);
        }
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        // Nothing is delivered once the fragment is dead, and the loader's callback is left as it
        // was.
        if (Utils.isDead(this.loader.fragment)) {
            return;
        }
        if (this.loader.mainDrawable != null) {
            Bitmap mainBitmap = this.loader.mainDrawable.getBitmap();
            // A recycled main bitmap cannot be drawn, so this falls through to the plain bitmap
            // path below.
            if (mainBitmap != null && !mainBitmap.isRecycled()) {
                Drawable source = new BitmapDrawable(this.loader.fragment.getResources(), bitmap);
                source.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                if (this.loader.mainDrawable != null) {
                    int srcWidth = source.getIntrinsicWidth();
                    int srcHeight = source.getIntrinsicHeight();
                    int trgtWidth = this.loader.mainDrawable.getIntrinsicWidth();
                    int trgtHeight = this.loader.mainDrawable.getIntrinsicHeight();
                    this.loader.mainDrawable.pivotY = 0.0f;
                    this.loader.mainDrawable.pivotX = 0.0f;
                    this.loader.mainDrawable.scaleY = 1.0f;
                    this.loader.mainDrawable.scaleX = 1.0f;
                    // Same fit as the main-load callback. Example: this bitmap 500x1000, main
                    // 500x500 gives delta 0.5 − 1 = −0.5, so pivotX = 250 × (1 − 2) = −250 and
                    // scaleX = 500 / (500 × 500 / 1000) = 2.
                    if ((srcWidth != trgtWidth || srcHeight != trgtHeight) && srcWidth > 0 && srcHeight > 0 && trgtWidth > 0 && trgtHeight > 0) {
                        float delta = (((float) srcWidth) / 1.0f) / ((float) srcHeight) - (((float) trgtWidth) / 1.0f) / ((float) trgtHeight);
                        if (delta > 0.0f) {
                            this.loader.mainDrawable.pivotY = ((float) (trgtHeight >> 1)) * ((((float) srcHeight) / 1.0f) / ((float) trgtHeight) - (((float) srcWidth) / 1.0f) / ((float) trgtWidth));
                            this.loader.mainDrawable.scaleY = ((float) trgtHeight) / (((float) srcHeight) * ((float) trgtWidth) / ((float) srcWidth));
                        } else {
                            this.loader.mainDrawable.pivotX = ((float) (trgtWidth >> 1)) * ((((float) srcWidth) / 1.0f) / ((float) trgtWidth) - (((float) srcHeight) / 1.0f) / ((float) trgtHeight));
                            this.loader.mainDrawable.scaleX = ((float) trgtWidth) / (((float) srcWidth) * ((float) trgtHeight) / ((float) srcHeight));
                        }
                    }
                    source = new ExtendedTransitionDrawable(source, this.loader.mainDrawable, this.loader.transitionDurationMillis);
                    source.setBounds(0, 0, srcWidth, srcHeight);
                }
                this.onLoaded.onDrawableLoaded(source);
                // Clearing callback stops the main-load callback from wrapping this result again
                // later.
                this.loader.callback = null;
                return;
            }
        }
        // Main image missing or recycled: the caller gets the plain bitmap, and callback stays set
        // so the main-load callback can wrap the shown image once the main result arrives.
        this.onLoaded.onBitmapLoaded(bitmap);
    }

    @Override
    public final void onDrawableLoaded(Drawable source) {
        // Drawables are passed through unchanged and the pending callback is cleared, so the
        // main-load callback will not replace them.
        if (!Utils.isDead(this.loader.fragment)) {
            this.onLoaded.onDrawableLoaded(source);
            this.loader.callback = null;
        }
    }
}
