package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.norvenia.stickers.controls.StickerDrawable;

/**
 * Loads the image of a uri for a sticker (or for no sticker) and reports it to an OnLoaded.
 */
public interface IAsyncImageLoader {

    void load(Uri uri, StickerDrawable sticker, IAsyncImageLoader.OnLoaded onLoaded);

    interface OnLoaded {
        void onLoadStarted();

        void onBitmapLoaded(Bitmap bitmap);

        void onDrawableLoaded(Drawable drawable);

        /**
         * The decoded bitmap of uri. True when the receiver took the bitmap.
         */
        boolean onLoaded(Uri uri, Bitmap bitmap);
    }
}
