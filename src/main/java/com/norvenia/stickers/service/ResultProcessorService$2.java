/*
 * Loads the images a collage needs during background rendering, picking a strategy by sticker type
 * and URI kind. Each branch blocks until its bitmap or drawable is ready and then calls the
 * matching callback method. Watermarks and asset frames load at full size through Glide. Pattern
 * and color URIs become tiled layout drawables. Any other image is resolved and scaled down to the
 * maximum side given at construction.
 */
package com.norvenia.stickers.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;

final class ResultProcessorService$2 implements IAsyncImageLoader {
    final Context context;
    final int maxSide;

    ResultProcessorService$2(Context context, int maxSide) {
        this.context = context;
        this.maxSide = maxSide;
    }

    @Override
    public final void load(Uri uri, StickerDrawable stickerDrawable, IAsyncImageLoader.OnLoaded callback) {
        if (stickerDrawable instanceof WatermarkStickerDrawable) {
            // A watermark showing the no-watermark image gets no callback at all from this loader.
            if (((WatermarkStickerDrawable) stickerDrawable).isNoWatermark()) {
                return;
            }
            try {
                Uri resolvedUri = UriHelper.resolveUri(this.context, uri);
                // Integer.MIN_VALUE is Glide's original-size target, so the watermark bitmap is
                // not downscaled; get() blocks the calling thread until loading finishes.
                Bitmap bitmap = (Bitmap) Glide.with(this.context).asBitmap().load(resolvedUri).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                callback.onBitmapLoaded(bitmap);
                return;
            } catch (Exception exception) {
                // Interruption means the render was cancelled, so it returns without a callback
                // and without an error. Any other failure is rethrown with only the URI as its
                // message.
                if (!(exception instanceof InterruptedException)) {
                    exception.printStackTrace();
                    throw new RuntimeException(uri.toString());
                }
                return;
            }
        }
        // Pattern and color URIs skip bitmap loading entirely and fall through to the
        // tiled-drawable branch below.
        if (!(UriHelper.isPatternUri(uri) || UriHelper.isColorUri(uri))) {
            if (FrameSource.isAssetFrameUri(uri)) {
                try {
                    // Asset frames are loaded at original size and reported with their URI through
                    // onLoaded, unlike the other branches, which use onBitmapLoaded.
                    Bitmap bitmap = (Bitmap) Glide.with(this.context).asBitmap().load(uri).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    callback.onLoaded(uri, bitmap);
                    new StringBuilder("Saving: Load src maxSide=").append(this.maxSide).append("; loaded:").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
                    return;
                } catch (Exception exception) {
                    if (!(exception instanceof InterruptedException)) {
                        exception.printStackTrace();
                        throw new RuntimeException(uri.toString());
                    }
                    return;
                }
            }
            try {
                Uri resolvedUri = UriHelper.resolveUri(this.context, uri);
                // The maxSide bound keeps large photos from being decoded at full resolution,
                // which limits memory when several image stickers are rendered together.
                Bitmap bitmap = PicassoHelper.loadScaledBitmap(this.context, resolvedUri, this.maxSide);
                callback.onBitmapLoaded(bitmap);
                new StringBuilder("Saving: Load src maxSide=").append(this.maxSide).append("; loaded:").append(bitmap.getWidth()).append("x").append(bitmap.getHeight());
                return;
            } catch (Exception exception) {
                if (!(exception instanceof InterruptedException)) {
                    exception.printStackTrace();
                    throw new RuntimeException(uri.toString());
                }
                return;
            }
        }
        try {
            // In this branch an InterruptedException is not treated specially; every failure,
            // including interruption, is rethrown as a RuntimeException.
            callback.onDrawableLoaded(TileDrawable.createLayoutDrawable(this.context, uri, Layout.FACEBOOK));
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new RuntimeException(uri.toString());
        }
    }
}
