package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.models.Size;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;

public class GlideUtils {

    /**
     * A cache signature for the content of uri: a file's signature changes with its length and
     * modification time, any other uri's is the uri itself. Null for a null uri.
     */
    public static Key getUriSignature(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (UriHelper.isFileUri(uri) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            return new ObjectKey(uri.toString() + "|" + file.length() + "|" + file.lastModified());
        }
        return new ObjectKey(uri.toString());
    }

    /**
     * Fits the image into the target size keeping its aspect ratio, but never enlarges it.
     * lastSize keeps the size of the last result.
     */
    public static class FitCenterOnlyDownscale extends BitmapTransformation {
        private static final String ID = "com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale";
        private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

        public volatile Size lastSize;

        @Override
        protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
            Bitmap result;
            if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
                result = toTransform;
            } else {
                result = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
            }
            lastSize = new Size(result.getWidth(), result.getHeight());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof FitCenterOnlyDownscale;
        }

        @Override
        public int hashCode() {
            return ID.hashCode();
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }
    }
}
