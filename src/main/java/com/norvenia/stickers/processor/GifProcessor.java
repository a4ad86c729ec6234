/*
 * Renders a collage over an animated GIF background and writes the result as a new GIF, one output
 * frame for each source frame. Each frame is decoded into a bitmap at the GIF's own size and
 * stretched to fill the draw bitmap. The collage and its stickers are then drawn on top, the
 * result is scaled down to the layout size if needed, and it is encoded with that frame's
 * duration. The watermark sticker is pointed at each composited frame in turn. The decoder,
 * encoder and every bitmap are released in a finally block.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.service.InterruptibleIntentService;
import com.waynejo.androidndkgif.GifEncoder;

import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDecoder;
import pl.droidsonroids.gif.InputSource;

class GifProcessor {
    public static void encodeAnimatedGif(
            Context context,
            String outputFile,
            Collage collage,
            List<StickerDrawable> stickerDrawables)
            throws IOException, InterruptedException {

        GifDecoder gifDecoder = null;
        GifEncoder gifEncoder = null;
        Bitmap gifBmp = null;
        Bitmap bitmap = null;
        Bitmap drawBitmap = null;

        final WatermarkStickerDrawable watermarkStickerDrawable = WatermarkStickerDrawable.findWatermark(stickerDrawables);

        Uri src = collage.getBackgroundUri();
        final Size layoutSize = collage.getLayout().getSize();
        final RectF layoutSizeRect = new RectF(0, 0, layoutSize.width, layoutSize.height);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        // Double resolution is used only when there are stickers and the layout counts as small;
        // e.g. a 400x300 layout renders on an 800x600 bitmap that is later scaled back to 400x300.
        final boolean renderAt2x = !stickerDrawables.isEmpty() && ProcessorWrapper.isSmallSize(layoutSize.width, layoutSize.height);
        ContentResolver cr = context.getContentResolver();
        long timeTotal = System.currentTimeMillis();

        try {
            InputSource.UriSource inputSource = new InputSource.UriSource(cr, src);

            gifDecoder = new GifDecoder(inputSource);

            GifEncoder encoder = new GifEncoder();

            final int layoutWidth = layoutSize.width;
            final int layoutHeight = layoutSize.height;

            encoder.init(layoutWidth, layoutHeight, outputFile, GifEncoder.EncodingType.ENCODING_TYPE_STABLE_HIGH_MEMORY);
            gifEncoder = encoder;

            final int frameCount = gifDecoder.getNumberOfFrames();
            gifBmp = Bitmap.createBitmap(gifDecoder.getWidth(), gifDecoder.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap = Bitmap.createBitmap(layoutSize.width, layoutSize.height, Bitmap.Config.ARGB_8888);
            // Without 2x rendering, drawBitmap is the same object as bitmap, so the later copy
            // step and its recycle are skipped.
            drawBitmap = renderAt2x
                    ? Bitmap.createBitmap(layoutSize.width * 2, layoutSize.height * 2, Bitmap.Config.ARGB_8888)
                    : bitmap;
            long decodeTotal = 0, encodeTotal = 0;
            for (int i = 0; i < frameCount; i++) {
                // Checked before each frame so a cancelled job stops between frames.
                InterruptibleIntentService.checkInterrupted();
                long time = System.currentTimeMillis();
                gifDecoder.seekToFrame(i, gifBmp);
                decodeTotal += (System.currentTimeMillis() - time);

                long frameTimeout = gifDecoder.getFrameDuration(i);

                // Clearing first stops transparent pixels in the new frame from showing the
                // previous frame's composite.
                drawBitmap.eraseColor(Color.TRANSPARENT);

                Canvas gifCanvas = new Canvas(drawBitmap);

                // A null source rect uses the whole frame, so it is stretched to the draw bitmap's
                // size whatever its aspect ratio.
                gifCanvas.drawBitmap(gifBmp, null, new Rect(0, 0, drawBitmap.getWidth(), drawBitmap.getHeight()), paint);
                // reset the watermark source, then point it at the current frame
                if (watermarkStickerDrawable != null) {
                    watermarkStickerDrawable.setSourceBitmap((Bitmap) null);
                    watermarkStickerDrawable.setSourceBitmap(drawBitmap);
                }
                ProcessorWrapper.drawCollage(gifCanvas, 0, drawBitmap.getWidth(), drawBitmap.getHeight(), stickerDrawables, collage);
                if (drawBitmap != bitmap) {
                    final Canvas bitmapCanvas = new Canvas(bitmap);
                    bitmapCanvas.drawBitmap(drawBitmap, null, layoutSizeRect, paint);
                }

                time = System.currentTimeMillis();
                // The frame duration from the decoder is passed as the delay for this output
                // frame.
                gifEncoder.encodeFrame(bitmap, (int) frameTimeout);
                encodeTotal += (System.currentTimeMillis() - time);
            }
            gifEncoder.close();
            // Nulled after a successful close so the finally block does not close the encoder a
            // second time.
            gifEncoder = null;
            Log.i("GifProcessor", "Time = " + (System.currentTimeMillis() - timeTotal) + "; frameCount = " + frameCount + "; decodeTime = " + decodeTotal + "; encodeTime = " + encodeTotal);
            // The output file is complete at this point, but a cancellation that arrived during
            // encoding is still raised.
            InterruptibleIntentService.checkInterrupted();
        } catch(Exception ex) {
            ex.printStackTrace();
            // Because Java rethrows precisely, only the IOException or InterruptedException the
            // method declares, or an unchecked exception, can reach the caller here.
            throw ex;
        } finally {
            // The decoder, encoder and bitmaps are released even when decoding or encoding throws.
            if (gifDecoder != null) {
                gifDecoder.recycle();
            }
            if (gifEncoder != null) {
                gifEncoder.close();
            }
            // The identity check avoids recycling the shared bitmap twice when 2x rendering was
            // off.
            if (drawBitmap != null && drawBitmap != bitmap) {
                drawBitmap.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (gifBmp != null) {
                gifBmp.recycle();
            }
        }
    }
}
