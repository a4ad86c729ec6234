/*
 * Builds the drawable or decoder that supplies a collage's background, choosing by the kind of
 * background URI. Pattern and colour URIs become a tiled layout drawable, and the default URI
 * becomes a sticker-filled background sized to the layout. An unrotated image is opened as a
 * region decoder over a kept-open stream, and a rotated image is loaded once as a scaled bitmap.
 * The watermark sticker, if present, is then given either the background drawable or a small
 * separately loaded copy of the image. The caller must call release to free the decoder and
 * stream.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;
import com.norvenia.stickers.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class BackgroundProvider {
    Drawable background;
    final Collage collage;

    int sampleSize;

    /**
     * Set only on the unrotated-image path, where background stays null; the other paths leave
     * this null.
     */
    BitmapRegionDecoder regionDecoder;

    /**
     * Kept open for as long as regionDecoder uses it, and closed in release or when creating the
     * decoder fails.
     */
    private InputStream inputStream;

    final Matrix matrix = new Matrix();

    final RectF tempRectF = new RectF();

    final Rect tempRect = new Rect();

    private BackgroundProvider(Context context, Collage collage, List<StickerDrawable> stickerDrawables)
            throws IOException, InterruptedException, ExecutionException {
        this.collage = collage;
        if (UriHelper.isPatternUri(collage.getBackgroundUri())
                || UriHelper.isColorUri(collage.getBackgroundUri())) {
            background = TileDrawable.createLayoutDrawable(context, collage.getBackgroundUri(), collage.getLayout());
        } else if (UriHelper.defaultUri.equals(collage.getBackgroundUri())) {
            Size expRes = collage.getLayout().getSize();
            // Float division keeps the fraction, e.g. a 1080x1920 layout gives 0.5625 rather than
            // 0.
            final float srcAspectRatio = expRes.width / (float)expRes.height;
            StickersBackground stickersBackground = new StickersBackground(new StickersBackground.ListStickersProvider(context, stickerDrawables,
                    srcAspectRatio), 500);
            stickersBackground.setGravity(Gravity.FILL);
            stickersBackground.setBounds(0, 0, expRes.width, expRes.height);
            background = stickersBackground;
        } else {
            final Uri imageSrc = collage.getBackgroundUri();
            if (collage.getBackgroundRotate() == 0) {
                final ContentResolver cr = context.getContentResolver();
                sampleSize = UriHelper.isFileUri(imageSrc)
                        ? BitmapUtils.getExifRotation(imageSrc.getPath())
                        : BitmapUtils.queryOrientation(cr, imageSrc);
                // The stream is not closed here because the region decoder reads from it later.
                this.inputStream = cr.openInputStream(imageSrc);
                try {
                    this.regionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
                } catch (IOException | RuntimeException e) {
                    // Closing the stream and clearing the field before rethrowing means a failed
                    // constructor leaves no open stream behind.
                    Utils.closeQuietly(inputStream);
                    this.inputStream = null;
                    throw e;
                }
            } else {
                // Takes the larger of half the display's longer side and the side allowed by the
                // current quality, then caps it at 3840; e.g. 1200 and 2000 give 2000, while 4000
                // is cut to 3840.
                int size = Math.max(DisplayDimension.longerSide / 2, BitmapUtils.computeMaxImageSide(ProcessorWrapper.quality, 1));
                size = Math.min(3840, size);
                Bitmap bitmap = PicassoHelper.loadScaledBitmap(context, imageSrc, size);
                background = new BitmapDrawable(context.getResources(), bitmap);
                Size expRes = collage.getLayout().getSize();
                background.setBounds(0, 0, expRes.width, expRes.height);
            }

        }

        // On the region-decoder path background is null, so the instanceof test fails and no
        // adjustment is applied.
        if (background instanceof Adjustable) {
            ((Adjustable)background).setValue(collage.getImageAdjustment());
        }

        WatermarkStickerDrawable watermarkStickerDrawable = WatermarkStickerDrawable.findWatermark(stickerDrawables);
        if (watermarkStickerDrawable != null) {
            if (background != null) {
                watermarkStickerDrawable.setDrawable(background, null);
            } else if (regionDecoder != null) {
                // the region decoder gives no whole image, so load a small copy for the watermark
                try {
                    // A random signature gives each request a unique cache key, and with both
                    // caches disabled the image is decoded fresh each time; submit(500, 500).get()
                    // blocks the calling thread until the bitmap arrives.
                    Bitmap bitmap = (Bitmap) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                            .asBitmap()
                            .load(collage.getBackgroundUri())
                            .dontTransform())
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                            .skipMemoryCache(true))
                            .signature(new ObjectKey(UUID.randomUUID().toString())))
                            .submit(500, 500)
                            .get();
                    watermarkStickerDrawable.setSourceBitmap(bitmap);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers further up can still see the
                    // cancellation.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (Throwable e) {
                    // Any other failure is only logged, so the watermark is left without a source
                    // bitmap instead of aborting construction.
                    e.printStackTrace();
                }
            }
        }
    }

    public static BackgroundProvider create(Context context, Collage collage, List<StickerDrawable> stickerDrawables)
            throws IOException, InterruptedException, ExecutionException {
        // Forwards directly to the private constructor, so it throws the same exceptions.
        return new BackgroundProvider(context, collage, stickerDrawables);
    }

    // rotates back by the given angle and shifts the result into positive coordinates
    static void applyRotation(Matrix axisMatrix, int exif, int w, int h) {
        // Worked for 90: a point (x, y) rotated by -90 becomes (y, -x), and adding (0, w) maps x
        // in [0, w] and y in [0, h] onto [0, h] by [0, w]. For 270 the point becomes (-y, x) and
        // is shifted by (h, 0). Any angle other than 90, 180 or 270 leaves the matrix unchanged.
        switch (exif) {
            default:
                break;
            case 90:
                axisMatrix.postRotate(-exif);
                axisMatrix.postTranslate(0, w);
                break;
            case 180:
                axisMatrix.postRotate(-exif);
                axisMatrix.postTranslate(w, h);
                break;
            case 270:
                axisMatrix.postRotate(-exif);
                axisMatrix.postTranslate(h, 0);
                break;
        }
    }

    public final String release() {
        // Each field is nulled after release, so a second call does nothing.
        if (regionDecoder != null) {
            regionDecoder.recycle();
            regionDecoder = null;
        }
        if (inputStream != null) {
            Utils.closeQuietly(inputStream);
            inputStream = null;
        }
        // Always returns null.
        return null;
    }
}
