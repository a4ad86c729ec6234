/*
 * Glide transformation that crops the source to a fractional rectangle, then flips and rotates it
 * as a CropNRotateBase describes. It can also write the resulting aspect ratio back into those
 * parameters. transform sizes the output and borrows a pooled bitmap, and cacheCropBitmap draws
 * into it through one matrix. Equality, hash and disk key all come from the crop parameters.
 */
package com.norvenia.photolab.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.util.Util;
import com.norvenia.photolab.models.CropNRotateBase;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class Crop extends BitmapTransformation {
    private static final String ID = "CropNRotate.com.norvenia.photolab.utils";
    private static final byte[] idBytes = ID.getBytes(CHARSET);

    private final CropNRotateBase cropParams;
    /**
     * When true, transform stores the output width/height ratio in cropParams.aspect as a side
     * effect.
     */
    private final boolean updateAspect;

    public Crop(CropNRotateBase cropParams, boolean updateAspect) {
        this.cropParams = cropParams;
        this.updateAspect = updateAspect;
    }

    @Override
    public final Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        Bitmap result = source;
        if (cropParams == null) {
            return result;
        }

        // An empty crop returns the source unchanged; only the source ratio is recorded.
        if (cropParams.isEmpty()) {
            if(updateAspect){
                cropParams.aspect = (float) source.getWidth() / source.getHeight();
            }
            return result;
        }

        // cropRect holds fractions of the source size: left 0.25 and right 0.75 on a
        // 1000-pixel-wide source give 500 pixels.
        int width = (int) (source.getWidth() * cropParams.cropRect.width());
        int height = (int) (source.getHeight() * cropParams.cropRect.height());
        // Only 90 and 270 swap the output sides; 0 and 180 keep them.
        boolean rotated = (cropParams.rotateDegrees == 90 || cropParams.rotateDegrees == 270);

        // e.g. a 500x300 crop rotated 90 becomes a 300x500 output, so the aspect is 0.6.
        if (rotated) {
            int h = width;
            width = height;
            height = h;
        }

        if(updateAspect){
            cropParams.aspect = (float) width / height;
        }

        Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
        // May be null, in which case cacheCropBitmap allocates a new bitmap.
        Bitmap cache = pool.get(width, height, config);

        result = cacheCropBitmap(source, width, height, rotated, cache);

        // A pooled bitmap that went unused, because the source came back unchanged, is returned to
        // the pool.
        if (cache != null && cache != result) {
            pool.put(cache);
        }

        return result;
    }

    private Bitmap cacheCropBitmap(Bitmap source, int targetWidth, int targetHeight,
                                   boolean rotated, Bitmap cache) {
        Bitmap result = source;
        // A null source yields null. A new bitmap is drawn only for a flip, a rotation or a size
        // change; otherwise the source itself is returned.
        if (source == null) {
            result = null;
        } else if (cropParams.flip != CropNRotateBase.FLIP_NONE || cropParams.rotateDegrees != 0
                || source.getWidth() != targetWidth
                || source.getHeight() != targetHeight) {
            if (cache != null) {
                result = cache;
            } else {
                result = Bitmap.createBitmap(targetWidth, targetHeight,
                        source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
            }

            Rect srcRect = new Rect();
            // Crop area in source pixels, rounded from the fractional cropRect.
            new RectF(cropParams.cropRect.left * source.getWidth(),
                    cropParams.cropRect.top * source.getHeight(),
                    cropParams.cropRect.right * source.getWidth(),
                    cropParams.cropRect.bottom * source.getHeight()).round(srcRect);

            // Copies the source's alpha setting onto the target bitmap.
            TransformationUtils.setAlpha(source, result);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

            // Size before rotation: for a rotated crop these are the crop sides before the swap.
            int w = (rotated) ? targetHeight : targetWidth;
            int h = (rotated) ? targetWidth : targetHeight;

            // The matrix centers the w x h drawing on the origin, mirrors it by the flip bits,
            // rotates it and then moves it to the target center. For a 300x500 target rotated 90,
            // w=500 and h=300: the rectangle spans -250..250 by -150..150, rotates to -150..150 by
            // -250..250, then shifts by (150,250) to fill 0..300 by 0..500.
            Matrix matrix = new Matrix();
            matrix.preTranslate(-0.5f * w, -0.5f * h);
            matrix.postScale(((cropParams.flip & CropNRotateBase.FLIP_HORIZONTAL) != 0) ? -1 : 1,
                    ((cropParams.flip & CropNRotateBase.FLIP_VERTICAL) != 0) ? -1 : 1, 0, 0);
            matrix.postRotate(cropParams.rotateDegrees, 0, 0);
            matrix.postTranslate(targetWidth * 0.5f, targetHeight * 0.5f);
            canvas.setMatrix(matrix);

            canvas.drawBitmap(source, srcRect, new Rect(0, 0, w, h), paint);
        }

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Crop) {
            Crop other = (Crop) o;
            // Equality depends only on cropParams, not on updateAspect.
            return com.norvenia.stickers.utils.Utils.areEqual(this.cropParams, other.cropParams);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = ID.hashCode();
        // Combines the ID hash with the hash of cropParams.
        result = Util.hashCode(result, Util.hashCode(cropParams, 1));
        return result;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(idBytes);
        if (cropParams != null) {
            RectF rect = cropParams.cropRect;
            // 24 bytes: four floats of the crop rectangle, then the flip and rotation ints. A null
            // rect writes zeros, and a null cropParams adds only the ID.
            messageDigest.update(ByteBuffer.allocate(24)
                    .putFloat(rect != null ? rect.left : 0)
                    .putFloat(rect != null ? rect.top : 0)
                    .putFloat(rect != null ? rect.right : 0)
                    .putFloat(rect != null ? rect.bottom : 0)
                    .putInt(cropParams.flip)
                    .putInt(cropParams.rotateDegrees)
                    .array());
        }
    }
}
