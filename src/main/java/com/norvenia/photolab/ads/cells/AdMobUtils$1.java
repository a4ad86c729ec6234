/*
 * Glide listener for the main ad image that passes the loaded bitmap's size to the mirror
 * container.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.photolab.utils.Utils;

final class AdMobUtils$1 implements RequestListener {
    final MirrorImageViewContainer container;
    final Context context;
    final boolean showVideo;
    final Uri uri;

    AdMobUtils$1(Uri uri, Context context, MirrorImageViewContainer mirrorImageViewContainer, boolean showVideo) {
        this.uri = uri;
        this.context = context;
        this.container = mirrorImageViewContainer;
        this.showVideo = showVideo;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        Bitmap bitmap = (Bitmap) resource;
        // Returning true marks the result as handled, so nothing is set on the target once the
        // context is invalid.
        if (Utils.isContextInvalid(this.context)) {
            return true;
        }
        this.container.setImageSize(bitmap.getWidth(), bitmap.getHeight(), this.showVideo);
        // With video shown, true keeps Glide from putting the bitmap into the image view, so only
        // its size is used; false lets the bitmap be displayed.
        return this.showVideo;
    }

    @Override
    public final boolean onLoadFailed(GlideException glideException, Object model, Target target, boolean isFirstResource) {
        new StringBuilder("onException: ").append(this.uri);
        // False lets Glide's normal failure handling run on the target.
        return false;
    }
}
