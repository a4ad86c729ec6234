/*
 * Glide target that hands a small blurred copy of the ad image to the mirror container as its
 * backdrop, and clears that backdrop when the request is cleared.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.photolab.utils.Utils;

final class AdMobUtils$3 extends CustomViewTarget {
    final Context context;
    final MirrorImageViewContainer blurTarget;

    AdMobUtils$3(MirrorImageViewContainer mirrorImageViewContainer, Context context, MirrorImageViewContainer mirrorImageViewContainer1) {
        super(mirrorImageViewContainer);
        this.context = context;
        this.blurTarget = mirrorImageViewContainer1;
    }

    @Override
    public final void onResourceReady(Object resource, Transition transition) {
        Bitmap bitmap = (Bitmap) resource;
        // Skipped once the context is no longer valid.
        if (!Utils.isContextInvalid(this.context)) {
            this.blurTarget.setBitmapBlur(bitmap);
        }
    }

    @Override
    protected final void onResourceCleared(Drawable placeholder) {
        if (Utils.isContextInvalid(this.context)) {
            return;
        }
        // Setting null makes a reused container drop the previous ad's backdrop.
        this.blurTarget.setBitmapBlur(null);
    }

    @Override
    public final void onLoadFailed(Drawable drawable) {
    }
}
