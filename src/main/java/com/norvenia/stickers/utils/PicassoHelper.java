/*
 * Decodes an image from an app asset or from any uri the content resolver opens, in two passes:
 * first the bounds only, then a power-of-two subsampled decode. An exact scale and the EXIF or
 * content-provider rotation are then applied in one createBitmap. The thread's interrupt flag is
 * checked between the costly steps.
 */
package com.norvenia.stickers.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Synchronous bitmap loading for background work.
 */
public class PicassoHelper {
    /**
     * Uris with this prefix are opened from the app's assets with the prefix removed; all others
     * go through the content resolver.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Decodes the image of uri, turned upright by its orientation, with its longer side at most
     * maxSide (smaller images keep their size).
     */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int maxSide) throws IOException, InterruptedException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass fills only outWidth and outHeight and returns no bitmap.
        decode(context, uri, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Can't decode " + uri);
        }
        Utils.throwIfInterrupted(Thread.currentThread());

        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Picks the largest power of two that keeps the longer side at least maxSide: 3000 with
        // maxSide 1000 gives 2 (1500), since 3000/4 = 750 falls short.
        while (longer / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Can't decode " + uri);
        }
        Utils.throwIfInterrupted(Thread.currentThread());

        int rotation = 0;
        if (UriHelper.isFileUri(uri) && !uri.toString().startsWith(ASSET_PREFIX)) {
            rotation = BitmapUtils.getExifRotation(uri.getPath());
        } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            rotation = BitmapUtils.queryOrientation(context.getContentResolver(), uri);
        }
        // Brings the longer side exactly to maxSide: a 1500-pixel decode with maxSide 1000 gets
        // 0.667.
        float scale = Math.min(1f, (float) maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (rotation == 0 && scale == 1f) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap may return the source itself, so the source is recycled only when a new
        // bitmap came back.
        if (result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * The stream is closed in every case; the caller owns the bitmap.
     */
    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream is = null;
        try {
            String s = uri.toString();
            if (s.startsWith(ASSET_PREFIX)) {
                is = context.getAssets().open(s.substring(ASSET_PREFIX.length()));
            } else {
                is = context.getContentResolver().openInputStream(uri);
            }
            if (is == null) {
                throw new FileNotFoundException(s);
            }
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            Utils.closeQuietly(is);
        }
    }
}
