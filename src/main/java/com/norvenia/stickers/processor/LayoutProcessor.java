/*
 * Renders a collage into a JPEG file one horizontal strip at a time, so the full image never has
 * to sit in memory at once. For each strip it first draws the background. That background is
 * either decoded region by region from a large source through the provider's region decoder, or
 * drawn from the provider's background drawable shifted into place. It then draws stickers and the
 * frame through ProcessorWrapper.drawCollage and passes the strip to the native encoder, top to
 * bottom. The strip height depends on ProcessorWrapper.quality, so that static must be set before
 * this runs. Bitmaps and a small map of rectangles are reused from strip to strip, and
 * interruption is checked around each strip.
 */
package com.norvenia.stickers.processor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.norvenia.stickers.controls.CropBitmapDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Layout;
import com.norvenia.stickers.service.InterruptibleIntentService;
import com.norvenia.stickers.service.ProgressCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libjpeg.turbo.JPEGLibEncoder;

class LayoutProcessor {

    /**
     * Throws on encoder setup, write or finish errors and on interruption; on every exit the
     * background provider is released by the outer finally block. The progress callback may be
     * null.
     */
    public static void encodeCollage(Context context, String savePath, Collage collage, ProgressCallback progressCallback, List<StickerDrawable> stickerList) throws Exception {

        Layout layout = collage.getLayout();

        BackgroundProvider bg = BackgroundProvider.create(context, collage, stickerList);

        long t = System.currentTimeMillis();
        JPEGLibEncoder jpegEncoder = null;
        try {
            int width = layout.getSize().width;
            int height = layout.getSize().height;

            jpegEncoder = new JPEGLibEncoder(savePath, width, height);
            if (jpegEncoder.a == null) {
                throw new Exception("JPEGLibEncoder init error");
            }

            // The image is rendered and encoded in horizontal strips; the pixel budget per strip depends on quality
            int horizQuality = (ProcessorWrapper.quality > 64) ? 800000 : 300000;
            // Example: quality 90 gives a budget of 800000 pixels per strip, so a 2000-pixel-wide
            // layout gets 400-row strips; at quality 40 the same width gets 150 rows.
            int stripHeight = horizQuality / width;
            Bitmap buffer = null;
            Bitmap buffer2 = null;
            long drawTime = 0;
            long jniTime = 0;

            boolean drawStickerList = !stickerList.isEmpty();
            // Stickers are supersampled only for small outputs: a 500x800 layout qualifies, while
            // 600x800 does not, because the short side must be under 600.
            boolean drawStickersInParts = drawStickerList && ProcessorWrapper.isSmallSize(width, height);
            RectF stripRectF = new RectF();
            Paint stripPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

            // Example: a height of 3000 with 400-row strips gives ceil(7.5) = 8 steps, and the
            // last strip covers rows 2800 to 3000.
            final int hSteps = (int) Math.ceil((double) height / (double) stripHeight);

            Rect stripRect = new Rect();
            // Holds the background crop rectangle, computed once on the first strip, and the
            // decoder-space rectangle of the previous strip, which the next strip continues from.
            Map<String, Rect> cache = new HashMap<>(2);
            try {
                for (int y = 0; y < hSteps; y++) {
                    InterruptibleIntentService.checkInterrupted();

                    if (progressCallback != null) {
                        // Progress runs from 0 up to 100*(hSteps-1)/hSteps; with 8 steps it
                        // reports 0, 12, 25 and so on up to 87.
                        progressCallback.onProgress(100 * y / hSteps);
                    }

                    // The bottom is clamped to the image height, so the last strip can be shorter
                    // than stripHeight.
                    int singleHeight = Math.min(height, (y + 1) * stripHeight);
                    stripRect.set(0, stripHeight * y, width, singleHeight);

                    Bitmap buffer3;
                    // The previous strip bitmap is reused, after clearing it to black, when its
                    // width matches and it is at least as tall as this strip; otherwise it is
                    // recycled and a new one is allocated.
                    if (buffer == null || buffer.isRecycled()
                            || buffer.getWidth() != stripRect.width() || buffer.getHeight() < (stripRect.height())) {
                        if (buffer != null && !buffer.isRecycled()) {
                            buffer.recycle();
                        }
                        buffer3 = Bitmap.createBitmap(stripRect.width(), stripRect.height(), Bitmap.Config.ARGB_8888);
                    } else {
                        buffer.eraseColor(Color.BLACK);
                        buffer3 = buffer;
                    }

                    Canvas stripCanvas = new Canvas(buffer3);
                    if (bg.regionDecoder != null) {

                        BitmapFactory.Options bfo = new BitmapFactory.Options();
                        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bfo.inMutable = true;

                        // The provider's sampleSize is read here as a rotation in degrees. At 90
                        // or 270 the decoder's width and height are swapped, so the sizes below
                        // are in the displayed orientation.
                        final boolean rotate = bg.sampleSize == 90 || bg.sampleSize == 270;
                        final int layoutWidth = bg.collage.getLayout().getSize().width;
                        final int layoutHeight = bg.collage.getLayout().getSize().height;
                        final int sWidth = rotate ? bg.regionDecoder.getHeight() : bg.regionDecoder.getWidth();
                        final int sHeight = rotate ? bg.regionDecoder.getWidth() : bg.regionDecoder.getHeight();

                        // computeCropMatrix fills crop with the source region that covers the
                        // layout, using the normalized background crop, or the whole source when
                        // none is set. This runs once and the result stays cached for later
                        // strips.
                        if (!cache.containsKey("crop")) {
                            Rect crop = new Rect();
                            RectF backgroundCrop = bg.collage.getBackgroundCrop() != null ? bg.collage.getBackgroundCrop()
                                    : new RectF(0, 0, 1f, 1f);
                            CropBitmapDrawable.computeCropMatrix(layoutWidth, layoutHeight, sWidth, sHeight, backgroundCrop, bg.matrix, bg.tempRectF, crop);
                            cache.put("crop", crop);
                        }
                        final Rect crop = cache.get("crop");

                        final Rect lastSrcRect;
                        if (!cache.containsKey("lastSrcRect")) {
                            lastSrcRect = new Rect();
                        } else {
                            lastSrcRect = cache.get("lastSrcRect");
                        }

                        final Rect srcRect = bg.tempRect;
                        // Scales the strip's layout rows proportionally into the crop. Example:
                        // crop (100,0)-(1100,1500) on a 2000x3000 layout, with a strip from row
                        // 400 to 800, gives the source rectangle (100,200)-(1100,400).
                        srcRect.set(
                                crop.left + crop.width() * stripRect.left / layoutWidth,
                                crop.top + crop.height() * stripRect.top / layoutHeight,
                                crop.left + crop.width() * stripRect.right / layoutWidth,
                                crop.top + crop.height() * stripRect.bottom / layoutHeight
                        );

                        // Maps that rectangle through the rotation into the decoder's unrotated
                        // pixel space, then rounds it to whole pixels.
                        bg.matrix.reset();
                        BackgroundProvider.applyRotation(bg.matrix, bg.sampleSize, sWidth, sHeight);
                        bg.tempRectF.set(srcRect);
                        bg.matrix.mapRect(bg.tempRectF);
                        bg.tempRectF.round(srcRect);

                        final int orientation = bg.sampleSize;

                        // Continue exactly where the previous strip ended to avoid seams between strips
                        if (lastSrcRect != null && lastSrcRect.width() > 0 && lastSrcRect.height() > 0) {
                            // For each rotation, the new rectangle keeps the previous strip's
                            // cross-strip extent and starts exactly at the previous strip's edge
                            // in decoder space, so rounding cannot leave gaps or overlaps. At
                            // rotation 0 it runs from the previous bottom down to the newly
                            // computed bottom.
                            switch (orientation) {
                                case 90:
                                    srcRect.set(lastSrcRect.right, lastSrcRect.top, srcRect.right, lastSrcRect.bottom);
                                    break;
                                case 180:
                                    srcRect.set(lastSrcRect.left, srcRect.top, lastSrcRect.right, lastSrcRect.top);
                                    break;
                                case 270:
                                    srcRect.set(srcRect.left, lastSrcRect.top, lastSrcRect.left, lastSrcRect.bottom);
                                    break;
                                default:
                                case 0:
                                    srcRect.set(lastSrcRect.left, lastSrcRect.bottom, lastSrcRect.right, srcRect.bottom);
                            }
                        }
                        // Stored after that adjustment, so the next strip continues from the exact
                        // edge used here.
                        lastSrcRect.set(srcRect);
                        cache.put("lastSrcRect", lastSrcRect);

                        // Decodes a 2-pixel margin around the source rectangle, clamped to the
                        // decoder bounds, so filtering at the strip edges has neighbouring pixels
                        // to sample.
                        Rect stripXForDecoder = new Rect(
                                Math.max(0, srcRect.left - 2),
                                Math.max(0, srcRect.top - 2),
                                Math.min(bg.regionDecoder.getWidth(), srcRect.right + 2),
                                Math.min(bg.regionDecoder.getHeight(), srcRect.bottom + 2)
                        );

                        Bitmap sub = bg.regionDecoder.decodeRegion(stripXForDecoder, bfo);
                        bg.matrix.reset();
                        // The draw matrix is built in this order: shift so srcRect's corner lands
                        // at the origin, which hides the margin (a 2-pixel left margin gives a
                        // shift of -2), then rotate back to display orientation, then scale to
                        // fill the strip. At 90 or 270 the source height maps to the strip width.
                        bg.matrix.postTranslate(stripXForDecoder.left - srcRect.left, stripXForDecoder.top - srcRect.top);

                        BackgroundProvider.applyRotation(bg.matrix, (360 - bg.sampleSize) % 360, srcRect.width(), srcRect.height());
                        bg.matrix.postScale(
                                stripRect.width() / (float) (rotate ? srcRect.height() : srcRect.width()),
                                stripRect.height() / (float) (rotate ? srcRect.width() : srcRect.height()));

                        stripCanvas.drawBitmap(sub, bg.matrix, ProcessorWrapper.paint);
                    } else if (bg.background != null) {
                        // The background drawable spans the whole image, so the canvas is shifted
                        // up by the strip's top row to draw only this band.
                        stripCanvas.translate(0, -stripRect.top);
                        bg.background.draw(stripCanvas);
                    }

                    buffer = buffer3;

                    boolean doubleStrip = false;
                    // In supersampled mode, stickers are drawn into a transparent bitmap twice the
                    // strip's size in each dimension and later scaled down onto the background
                    // strip. Otherwise they draw directly on the strip bitmap.
                    if (drawStickersInParts) {
                        doubleStrip = true;
                        int doubleStripWidth = buffer3.getWidth() * 2, doubleStripHeight = buffer3.getHeight() * 2;
                        if (buffer2 == null || buffer2.isRecycled()
                                || buffer2.getWidth() != doubleStripWidth || buffer2.getHeight() != doubleStripHeight) {
                            if (buffer2 != null && !buffer2.isRecycled()) {
                                buffer2.recycle();
                            }
                            buffer2 = Bitmap.createBitmap(doubleStripWidth, doubleStripHeight, Bitmap.Config.ARGB_8888);
                        } else {
                            buffer2.eraseColor(Color.TRANSPARENT);
                        }
                    } else {
                        buffer2 = buffer3;
                    }

                    long t2 = System.currentTimeMillis();

                    // The offset and total size are doubled along with the bitmap, so drawCollage
                    // places everything against the full image at double scale; with 150-row
                    // strips, strip 3 starts at row 900 in double mode.
                    int startY = (doubleStrip ? 2 : 1) * stripHeight * y;
                    int stripRectWidth = width * (doubleStrip ? 2 : 1);
                    int stripRectHeight = height * (doubleStrip ? 2 : 1);

                    Bitmap doubleStripBitmap;
                    // An immutable bitmap cannot back a Canvas, so a mutable copy is drawn into
                    // and the original is recycled.
                    if (buffer2.isMutable()) {
                        doubleStripBitmap = buffer2;
                    } else {
                        Bitmap.Config config = buffer2.getConfig();
                        if (config == null) config = Bitmap.Config.ARGB_8888;
                        doubleStripBitmap = buffer2.copy(config, true);
                        buffer2.recycle();
                    }

                    Canvas doubleStripCanvas = new Canvas(doubleStripBitmap);

                    ProcessorWrapper.drawCollage(doubleStripCanvas, startY, stripRectWidth, stripRectHeight, stickerList, collage);

                    drawTime += System.currentTimeMillis() - t2;

                    // True when stickers were drawn into a separate bitmap; that bitmap is scaled
                    // down with the filtering paint over the whole strip and blended onto the
                    // background.
                    if (doubleStripBitmap != buffer) {
                        Canvas canvas = new Canvas(buffer);
                        stripRectF.set(0, 0, buffer.getWidth(), buffer.getHeight());
                        canvas.drawBitmap(doubleStripBitmap, null, stripRectF, stripPaint);
                    }

                    long t3 = System.currentTimeMillis();
                    String error;
                    // Any non-empty string returned by the write call counts as a failure.
                    if (jpegEncoder.a == null) {
                        error = "Null _handler";
                    } else {
                        error = jpegEncoder.write(jpegEncoder.a, buffer);
                    }
                    jniTime += System.currentTimeMillis() - t3;

                    if (error != null && error.length() > 0) {
                        throw new Exception("JPEGLibEncoder write error");
                    }

                    InterruptibleIntentService.checkInterrupted();
                    // Keeps the sticker bitmap for reuse on the next strip and for recycling in
                    // the finally block.
                    buffer2 = doubleStripBitmap;
                }
            } catch (Throwable th) {
                // The encoder call is attempted before rethrowing, and its own errors are ignored
                // so the original throwable is the one that propagates.
                try {
                    jpegEncoder.a();
                } catch (Throwable ignored) {
                }
                throw th;
            } finally {
                // Both strip bitmaps are recycled on success or failure; the identity check avoids
                // recycling one bitmap twice when stickers were drawn directly on the strip.
                if (buffer != null) buffer.recycle();
                if (buffer2 != null && buffer2 != buffer) buffer2.recycle();
            }

            // A non-empty string from this call fails the whole save, even though every strip was
            // written.
            String error = jpegEncoder.a();
            Log.i("JPEGTime", "Time = " + (System.currentTimeMillis() - t) + "; hSteps = " + hSteps + "; jniTime = " + jniTime + "; drawTime = " + drawTime);
            if (error != null && error.length() > 0) {
                throw new Exception("JPEGLibEncoder close error");
            }

            InterruptibleIntentService.checkInterrupted();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on every exit path, including failures while opening the encoder.
            bg.release();
        }
    }
}
