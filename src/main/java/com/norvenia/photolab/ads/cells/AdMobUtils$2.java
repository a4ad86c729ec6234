/*
 * Glide target that colours a background view from the one-pixel palette bitmap made by
 * PaletteTransformation, falling back to a fixed colour when loading fails.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.photolab.utils.Utils;

final class AdMobUtils$2 extends CustomViewTarget {
    final Context context;
    final View background;

    AdMobUtils$2(View view, Context context, View background) {
        super(view);
        this.context = context;
        this.background = background;
    }

    @Override
    public final void onResourceReady(Object resource, Transition transition) {
        Bitmap bitmap = (Bitmap) resource;
        if (!Utils.isContextInvalid(this.context)) {
            // The transformed bitmap is 1 × 1, so pixel (0, 0) is the whole palette result.
            int color = bitmap.getPixel(0, 0);
            this.background.setBackgroundColor(color);
        }
    }

    @Override
    public final void onLoadFailed(Drawable drawable) {
        if (Utils.isContextInvalid(this.context)) {
            return;
        }
        // Same value PaletteTransformation uses as its last fallback colour.
        this.background.setBackgroundColor(-24576);
    }

    @Override
    protected final void onResourceCleared(Drawable placeholder) {
    }
}
