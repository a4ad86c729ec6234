/*
 * Image-loading callback that clears the view's image when a load starts, then sets the loaded
 * bitmap or drawable on it. onLoaded returns false for every URI.
 */
package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

class StickersImageView$8 implements IAsyncImageLoader.OnLoaded {
    final StickersImageView view;

    StickersImageView$8(StickersImageView view) {
        this.view = view;
    }

    @Override
    public final boolean onLoaded(Uri imageUri, Bitmap bitmap) {
        return false;
    }

    @Override
    public final void onLoadStarted() {
        view.setImageDrawable(null);
    }

    @Override
    public final void onBitmapLoaded(Bitmap bitmap) {
        // A recycled bitmap is rejected with an IllegalStateException naming the view's image URI,
        // so it is never set on the view.
        if(bitmap.isRecycled()) {
            throw new IllegalStateException(StickersImageView.tag + " Bitmap (" + view.imageUri.toString() + ") is recycled!");
        }

        view.setImageBitmap(bitmap);
    }

    @Override
    public final void onDrawableLoaded(Drawable drawable) {
        view.setImageDrawable(drawable);
    }
}
