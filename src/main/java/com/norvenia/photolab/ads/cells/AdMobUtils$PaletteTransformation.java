package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.security.MessageDigest;

// Reduces the image to a single pixel holding its palette colour
class AdMobUtils$PaletteTransformation implements Transformation<Bitmap> {
    /**
     * These fixed bytes form the disk cache key, so every instance shares one key and cached
     * results stay valid across runs.
     */
    private static final byte[] idBytes = "PaletteTransformation.com.norvenia.photolab.ads.cells".getBytes(a);

    AdMobUtils$PaletteTransformation() {
    }

    @NonNull
    @Override
    public final Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int ignore1, int ignore2) {
        // Each colour target falls back to the previous result, ending at the fixed default when
        // no swatch is found.
        Palette palette = Palette.a(resource.b()).a();
        int vibrantColor = palette.getColorForTarget(Target.e, -24576);
        int bgColor = palette.getColorForTarget(Target.c, vibrantColor);
        int actionColor = palette.getColorForTarget(Target.b, bgColor);
        // A pooled 1x1 bitmap is reused when one is available; otherwise a new one is created.
        BitmapPool bitmapPool = Glide.a(context).a;
        Bitmap outBitmap = bitmapPool.a(1, 1, Bitmap.Config.ARGB_8888);
        if (outBitmap == null) {
            outBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        outBitmap.setPixel(0, 0, actionColor);
        return BitmapResource.obtain(outBitmap, bitmapPool);
    }

    /**
     * All instances are equal and share one hash, matching the single cache key.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AdMobUtils$PaletteTransformation;
    }

    @Override
    public int hashCode() {
        return "PaletteTransformation.com.norvenia.photolab.ads.cells".hashCode();
    }

    @Override
    public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(idBytes);
    }
}
