/*
 * Draws a watermark sticker in a corner of the content and tints it to contrast with the image
 * behind it. layoutContent works out the watermark's normalized rectangle and the matching crop
 * region of the source image. When a source is set through setDrawable or setSourceBitmap,
 * drawContent blurs a small copy of that crop, derives a Style (light or dark background plus a
 * tint color) from Palette analysis, and then draws the blur, the tinted sticker bitmap and any
 * loaded overlay. The styleDirty flag connects setSourceBitmap to the recomputation in
 * drawContent, and saveState and the Bundle constructor carry the style across restores.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.palette.graphics.Palette;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.IAsyncImageLoader;

import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public class WatermarkStickerDrawable extends ImageStickerDrawable {
    public static final String LOG_TAG = WatermarkStickerDrawable.class.getSimpleName();
    public static final StickerKind KIND = StickerKind.Watermark;
    /**
     * Sentinel image URI; a sticker whose image URI equals it draws nothing, and findWatermark
     * skips it.
     */
    public static Uri noWatermarkUri = Uri.parse("sticker://watermark/no_watermark");
    private float margin = 0;
    /**
     * Watermark size as a fraction of the content side; 210/1080 is about 0.194 before aspect
     * correction.
     */
    private static final float WIDTH_FACTOR = 210f / 1080;
    private static final float HEIGHT_FACTOR = 210f / 1080;

    private Drawable drawable2;
    /**
     * Set only by the image loader callbacks; it is cleared when a load starts, so a stale overlay
     * is never drawn over a new one.
     */
    Bitmap overlayBitmap;
    private Bitmap sourceBitmap;

    /**
     * Small ARGB copy of the cropped source, reused across draws while its size stays the same.
     */
    private Bitmap blurredBitmap;
    private Rect srcRect2 = new Rect();
    private Rect dstRect = new Rect();
    private RectF bitmapRect = new RectF();
    private Uri overlayUri;
    private float blurMargin = 0;

    /**
     * Normalized region of the source under the watermark, set by layoutContent before any scale
     * enlargement.
     */
    private RectF cropRegion = new RectF(rect);
    private Matrix matrix3 = new Matrix();
    /**
     * Set by normalizeAngle; a value of 1 means no scaling, and any other value fades the blur and
     * grows the rectangle.
     */
    private float scale = 1;
    public boolean dirty = false;

    /**
     * Starts true so the first draw that has a source builds the blur buffer.
     */
    private boolean styleDirty = true;
    private Paint tintPaint = new Paint(paint);
    public boolean isGif;

    private Style style;

    /**
     * Rec. 601 luma weights, normalized and inverted, so white gives 0 and black gives 1.
     */
    static double getDarkness(int color) {
        return 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * Darkness of 0.5 or more counts as dark; mid gray (128,128,128) gives about 0.498, so it is
     * light.
     */
    static boolean isDarkColor(int color) {
        return !(getDarkness(color) < 0.5);
    }

    /**
     * Immutable result of background analysis, either restored from saved values or computed from
     * bitmaps.
     */
    static class Style {
        final boolean isLight;
        final int tintColor;

        public Style(boolean isLight, int tintColor) {
            this.isLight = isLight;
            this.tintColor = tintColor;
        }

        /**
         * If any step throws, the values reached so far are kept; a failure before the background
         * check gives a dark background with a white tint.
         */
        public Style(Bitmap sourceBitmap, Bitmap blurredBitmap) {
            boolean isLightBg = false;
            int lightestColor = Color.WHITE;
            int darkestColor = Color.BLACK;

            try {
                Palette palatte = Palette.from(blurredBitmap).generate();
                if (palatte.getDominantSwatch() == null) {
                    // background is light unless at least 45% of the pixels are dark
                    float darkLimit = blurredBitmap.getWidth() * blurredBitmap.getHeight() * 0.45f;
                    int[] pixels = new int[blurredBitmap.getWidth() * blurredBitmap.getHeight()];
                    blurredBitmap.getPixels(pixels, 0, blurredBitmap.getWidth(), 0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());
                    int darkCount = 0;
                    boolean isDarkBg = false;
                    for (int color : pixels) {
                        boolean pixelIsDark = isDarkColor(color);
                        if (pixelIsDark && ++darkCount >= darkLimit) {
                            isDarkBg = true;
                            break;
                        }
                    }
                    isLightBg = !isDarkBg;
                } else {
                    isLightBg = !isDarkColor(palatte.getDominantSwatch() != null ? palatte.getDominantSwatch().getRgb() : Color.BLACK);
                }

                palatte = Palette.from(sourceBitmap).generate();

                // Despite the variable names, the values are darkness scores; with no swatches the
                // defaults of white and black stay.
                double darkestValue = 0;
                double lightestValue = 1;
                for (Palette.Swatch swatch : palatte.getSwatches()) {
                    int color = swatch.getRgb();
                    double currentLightness = getDarkness(color);
                    if (currentLightness < lightestValue) {
                        lightestColor = color;
                        lightestValue = currentLightness;
                    }
                    if (currentLightness > darkestValue) {
                        darkestColor = color;
                        darkestValue = currentLightness;
                    }
                }
            } catch (Throwable e) {
                AnalyticsHelper.logException(e);
                e.printStackTrace();
            }

            isLight = isLightBg;
            // A light background takes the source's darkest swatch and a dark one takes the
            // lightest, for contrast.
            tintColor = isLight ? darkestColor : lightestColor;
            Log.i(LOG_TAG, "Find Style: " + (isLight ? "Light" : "Dark") + " background. Tint color: #" +  Integer.toHexString(tintColor));
        }
    }

    /**
     * Margins are zero and the style is left null, so it is computed on the first draw that has a
     * source bitmap.
     */
    public WatermarkStickerDrawable(Context context, Uri uri, Uri imageUri, IAsyncImageLoader imageLoader) {
        super(context, uri, imageLoader);
        this.overlayUri = imageUri;
        this.margin = 0;
        this.blurMargin = 0;
        loadImage();
    }

    /**
     * Restores the keys written by saveState; the style is restored only when both keys are
     * present, and then drawContent keeps it instead of analyzing again.
     */
    public WatermarkStickerDrawable(Context context, Bundle args, IAsyncImageLoader imageLoader) {
        super(context, args, imageLoader);

        Object imageUri = args.get("extra_image_uri");
        if (imageUri instanceof Uri) {
            this.overlayUri = (Uri) imageUri;
        }

        this.margin = args.getFloat("margin", 0);

        this.blurMargin = args.getFloat("blur_margin", 0);
        if (args.containsKey("bg_light") && args.containsKey("tint_color")) {
            this.style = new Style(args.getBoolean("bg_light"), args.getInt("tint_color"));
        }

        loadImage();
    }

    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        // Passing the same loader again does not trigger a reload.
        if (this.imageLoader == imageLoader) return;
        this.imageLoader = imageLoader;
        loadImage();
    }

    private void loadImage() {
        // Needs both a loader and an overlay URI; both constructors call this only after
        // overlayUri has been set.
        if (imageLoader == null || overlayUri == null) return;

        imageLoader.load(overlayUri, this,  new IAsyncImageLoader.OnLoaded() {
            @Override
            public boolean onLoaded(Uri uri, Bitmap bitmap) {
                return false;
            }

            @Override
            public void onLoadStarted() {
                overlayBitmap = null;
            }

            @Override
            public void onDrawableLoaded(Drawable drawable) {
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                overlayBitmap  = bitmap;
            }
        });
    }

    public boolean isNoWatermark() {
        return noWatermarkUri.equals(getImageUri());
    }

    /**
     * Skips the work when the same drawable object is set again.
     */
    public void setDrawable(Drawable drawable, Uri uri) {
        if (this.drawable2 == drawable) return;

        // The flag only ever goes from false to true: a GIF drawable or an MP4 extension turns it
        // on, and nothing here turns it off.
        this.isGif = isGif || drawable instanceof GifDrawable || FileExtension.isMp4(FileExtension.getExtension(uri));

        this.drawable2 = drawable;
        setSourceBitmap(drawableToBitmap(drawable));
    }

    public void setSourceBitmap(Bitmap sourceBitmap) {
        // Compared by identity, so only a different bitmap object marks the style dirty.
        if (this.sourceBitmap != sourceBitmap) {
            this.sourceBitmap = sourceBitmap;
            styleDirty = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void drawContent(Canvas canvas, Matrix baseMatrix, Matrix matrix, PointF center) {
        Bitmap bitmap = this.bitmap;

        if (isNoWatermark() || bitmap == null || bitmap.isRecycled()) {
            return;
        }

        bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Maps the bitmap's pixel bounds onto the normalized rect, so everything drawn below uses
        // the sticker bitmap's pixel coordinates.
        matrix3.setRectToRect(bitmapRect, rect, Matrix.ScaleToFit.FILL);

        canvas.save();
        canvas.concat(matrix3);

        // The blur and tint are rebuilt only when the aspect ratio and content size are known, the
        // source is usable, and either the style is dirty or the buffer is missing or recycled.
        if (hasAspectRatio() && contentSize != null && sourceBitmap != null
                && !sourceBitmap.isRecycled() && sourceBitmap.getWidth() != 0 && sourceBitmap.getHeight() != 0
                && (styleDirty || blurredBitmap == null || blurredBitmap.isRecycled())) {
            // Converts the normalized crop region to source pixels and clamps it to the source
            // bounds.
            srcRect2.set((int) (sourceBitmap.getWidth() * cropRegion.left),
                    (int) (sourceBitmap.getHeight() * cropRegion.top),
                    (int) (sourceBitmap.getWidth() * cropRegion.right),
                    (int) (sourceBitmap.getHeight() * cropRegion.bottom));
            srcRect2.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

            /*
             * Calculate the sides for a bitmap? to save memory.
             * Down-scale the sides if the src rectangle is large
             */
            float blurSizeScale = Math.min(1f, 70f / Math.max(srcRect2.width(), srcRect2.height()));
            int blurSizeWidth = Math.max(1, (int) (srcRect2.width() * blurSizeScale));
            int blurSizeHeight = Math.max(1, (int) (srcRect2.height() * blurSizeScale));

            // A buffer of the right size is cleared and reused; otherwise the old one is recycled
            // and a new one is allocated.
            if (blurredBitmap != null && !blurredBitmap.isRecycled()
                    && blurredBitmap.getWidth() == blurSizeWidth && blurredBitmap.getHeight() == blurSizeHeight) {
                blurredBitmap.eraseColor(Color.TRANSPARENT);
            } else {
                if (blurredBitmap != null && !blurredBitmap.isRecycled()) {
                    blurredBitmap.recycle();
                }
                blurredBitmap = Bitmap.createBitmap(blurSizeWidth, blurSizeHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas blurCanvas = new Canvas(blurredBitmap);


            // For GIF or MP4 sources, the buffer holds only the translucent wash.
            if (!isGif) {
                blurCanvas.drawBitmap(sourceBitmap, srcRect2, new Rect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight()), null);
                BlurHelper.blurBitmap(blurredBitmap, 4);
            }


            if(style == null){
                // The crop is drawn into the buffer only long enough for Style analysis, then
                // erased again.
                if (isGif) {
                    blurCanvas.drawBitmap(sourceBitmap, srcRect2, new Rect(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight()), null);
                }

                style = new Style(sourceBitmap, blurredBitmap);

                if (isGif) {
                    blurredBitmap.eraseColor(Color.TRANSPARENT);
                }
            }

            // Adds a faint white or black wash, with an alpha of 0x1a, depending on the
            // background.
            blurCanvas.drawColor(style.isLight ? 0x1affffff : 0x1a000000);
            // MULTIPLY blends the sticker's pixels with the tint color.
            tintPaint.setColorFilter(new PorterDuffColorFilter(style.tintColor, PorterDuff.Mode.MULTIPLY));
            styleDirty = false;
        }

        if (blurredBitmap != null) {
            int a0 = paint.getAlpha();
            // reduce alpha while scaling
            int aa = (int) ( 255f * Math.max(0, (1 - Math.abs(scale * scale - 1))));
            paint.setAlpha(Math.min(a0, aa));

            // In this call srcRect2 is the destination and dstRect is the source area of the blur,
            // which is stretched over the whole sticker bitmap.
            srcRect2.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect.set(0, 0, blurredBitmap.getWidth(), blurredBitmap.getHeight());


            if (blurMargin != 0) {
                // Each side is inset by the blurMargin fraction; with 0.1 on a 200-pixel width, 20
                // pixels come off each side.
                srcRect2.inset((int) ((float) srcRect2.width() * blurMargin), (int) ((float) srcRect2.height() * blurMargin));
                dstRect.inset((int) ((float) dstRect.width() * blurMargin), (int) ((float) dstRect.height() * blurMargin));
            }

            canvas.drawBitmap(blurredBitmap, dstRect, srcRect2, paint);
            paint.setAlpha(a0);
        }

        // The tint paint follows the main paint's alpha, which was restored after the blur was
        // drawn.
        tintPaint.setAlpha(paint.getAlpha());
        canvas.drawBitmap(bitmap, 0, 0, tintPaint);

        if (overlayBitmap != null) {
            canvas.drawBitmap(overlayBitmap, 0, 0, paint);
        }

        canvas.restore();
    }

    /**
     * Stores the scale and lays out again, which moves the rectangle and changes the blur fade on
     * the next draw.
     */
    public void normalizeAngle(float scale) {
        this.scale = scale;
        layoutContent(false);
    }


    @Override
    protected int layoutContent(boolean isDrawableChanged) {
        float w = WIDTH_FACTOR;
        float h = HEIGHT_FACTOR;
        float topOffset = margin;
        float bottomOffset = margin;

        if (hasAspectRatio() && contentSize != null) {
            // Portrait example: an aspect ratio of 0.5 halves the width to about 0.097, and the
            // right edge moves to 0.75 − margin/2.
            float aspectRatio = contentSize.x / contentSize.y;

            if (aspectRatio < 1) {
                w *= aspectRatio;
                bottomOffset *= aspectRatio;

                bottomOffset += (1 - aspectRatio) / 2;
            } else if (aspectRatio > 1) {
                h /= aspectRatio;
                topOffset /= aspectRatio;

                // Landscape example: an aspect ratio of 2 halves the height, and the bottom edge
                // moves to 0.75 − margin/2.
                topOffset += (1 - 1 / aspectRatio) / 2;
            } else {
                // do nothing
            }
        }

        float right = 1 - bottomOffset;
        float bottom = 1 - topOffset;
        float left = right - w;
        float top = bottom - h;

        if (cropRegion != null) {
            cropRegion.set(left, top, right, bottom);
        }

        // Growth is uneven: the right and bottom edges move out by 0.5·d and the left and top by
        // 1.5·d, so the width grows by w·(scale−1) with most of it toward the top-left.
        if (scale != 1 && isImageLoaded()) {
            float dh = h * (scale - 1) / 2;
            float dw = w * (scale - 1) / 2;

            right += 0.5f * dw;
            left -= 1.5f * dw;

            bottom += 0.5f * dh;
            top -= 1.5f * dh;
        }

        boolean changed = false;
        if (left != rect.left ||
                top != rect.top ||
                right != rect.right ||
                bottom != rect.bottom) {
            changed = true;
            rect.set(left, top, right, bottom);

        } else {
            return 0;
        }

        if (!isDrawableChanged && changed) {
            markDirty(2);
        }


        return 2;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    @Override
    public Bundle saveState() {
        // A scaled or empty rectangle is replaced on the live sticker by the unit square before
        // the superclass saves it.
        if (scale != 1 || rect.right - rect.left <= 0 || rect.bottom - rect.top <= 0) {
            rect.set(0,0, 1, 1);
        }
        Bundle retval = super.saveState();
        retval.putParcelable("extra_image_uri", overlayUri);
        retval.putFloat("margin", margin);
        retval.putFloat("blur_margin", blurMargin);
        if (style != null) {
            retval.putBoolean("bg_light", style.isLight);
            retval.putInt("tint_color", style.tintColor);
        }
        return retval;
    }

    /**
     * Prefers the drawable's own bitmap or current GIF frame; otherwise it renders the drawable
     * into a new bitmap at its intrinsic size and then puts the original bounds back.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        } else if (drawable instanceof GifDrawable) {
            Bitmap bmp = null;

            try {
                bmp = ((GifDrawable) drawable).getCurrentFrame();
            } catch (Throwable e) {
                e.printStackTrace();
                // A GIF frame that fails to read yields a blank 1x1 bitmap rather than an
                // exception.
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            if (bmp != null) {
                return bmp;
            }
        }

        Log.i(LOG_TAG, "Drawable To Bitmap SLOW");

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Rect bounds = drawable.getBounds();
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        drawable.setBounds(bounds);
        return bitmap;
    }

    /**
     * This returns the first watermark whose isNoWatermark is false, or null for an empty list or
     * no match.
     */
    public static WatermarkStickerDrawable findWatermark(List<StickerDrawable> stickers) {
        // List order decides which sticker wins, and an earlier no-watermark sticker does not hide
        // a later real one.
        for (StickerDrawable sticker : stickers) {
            if (sticker instanceof WatermarkStickerDrawable) {
                WatermarkStickerDrawable watermark = (WatermarkStickerDrawable) sticker;
                if (!watermark.isNoWatermark()) {
                    return watermark;
                }
            }
        }
        return null;
    }
}
