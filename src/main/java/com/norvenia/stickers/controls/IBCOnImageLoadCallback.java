package com.norvenia.stickers.controls;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.utils.IAsyncImageLoader;

/**
 * An OnLoaded that reports only decoded bitmaps, through one method; cookie is a value of the
 * caller's choice (null here).
 */
public abstract class IBCOnImageLoadCallback<T> implements IAsyncImageLoader.OnLoaded {

    public abstract void onLoaded(Uri uri, int percents, Bitmap bitmap, Object input, T cookie);

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        onLoaded(null, 100, bitmap, null, null);
    }

    @Override
    public void onDrawableLoaded(Drawable drawable) {
    }

    @Override
    public boolean onLoaded(Uri uri, Bitmap bitmap) {
        onLoaded(uri, 100, bitmap, null, null);
        return true;
    }
}
