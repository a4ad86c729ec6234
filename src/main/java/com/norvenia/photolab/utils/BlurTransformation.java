/*
 * Glide transformation that downsamples the source by sampleSize onto a pooled or new ARGB_8888
 * bitmap, then blurs it with BlurHelper. equals, hashCode and updateDiskCacheKey all derive from
 * radius and sampleSize, so equal instances share Glide's memory and disk cache entries.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.util.Util;
import com.norvenia.stickers.utils.BlurHelper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class BlurTransformation implements Transformation<Bitmap> {
    private static final String ID = "BlurTransformation.com.norvenia.photolab.utils";
    private static final byte[] idBytes = ID.getBytes(CHARSET);

    private static int defaultRadius = 25;
    private static int defaultSampleSize = 1;

    private int radius = 8;
    /**
     * Divisor applied to both source dimensions; it must be at least 1.
     */
    private int sampleSize;

    public BlurTransformation() {
        this(8, defaultSampleSize);
    }

    private BlurTransformation(int radius, int sampleSize) {
        this.sampleSize = sampleSize;
    }

    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resource, int outWidth, int outHeight) {
        BitmapPool pool = Glide.get(context).getBitmapPool();
        Bitmap source = resource.get();

        int width = source.getWidth();
        int height = source.getHeight();
        // With sampleSize 1 a 400x300 source stays 400x300; with 2 it would become 200x150.
        int scaledWidth = width / sampleSize;
        int scaledHeight = height / sampleSize;

        Bitmap bitmap = pool.get(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Scaling the canvas by 1/sampleSize fits the full-size source into the smaller bitmap,
        // and the filter flag smooths the downscale.
        canvas.scale(1 / (float) sampleSize, 1 / (float) sampleSize);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(source, 0, 0, paint);

        // If blurring throws, the downsampled but unblurred bitmap is returned instead.
        try {
            bitmap = BlurHelper.blurBitmap(bitmap, radius);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return BitmapResource.obtain(bitmap, pool);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BlurTransformation) {
            BlurTransformation other = (BlurTransformation) o;
            return radius == other.radius && sampleSize == other.sampleSize;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = Util.hashCode(sampleSize);
        result = Util.hashCode(radius, result);
        result = Util.hashCode(ID.hashCode(), result);
        return result;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        // Eight bytes, radius then sampleSize as big-endian ints, so different settings get
        // different disk cache keys.
        messageDigest.update(ByteBuffer.allocate(8).putInt(radius).putInt(sampleSize).array());
    }
}
