/*
 * Burns a collage into an MP4 by rendering the stickers and frame once into an overlay bitmap
 * sized to the video. That bitmap, the background video's path and the output path then go to
 * ExtractDecodeEditEncodeMux on a separate thread. The calling thread waits for that thread and
 * afterwards rethrows any exception it captured. When the sticker list contains a watermark, the
 * background is first loaded as a bitmap and given to the watermark before the overlay is drawn.
 */
package com.norvenia.stickers.processor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.service.InterruptibleIntentService;
import com.norvenia.stickers.video.VideoUtils;

import java.util.List;
import java.util.UUID;
import com.norvenia.stickers.video.ExtractDecodeEditEncodeMux;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class VideoProcessor {

    public static void processVideo(Context context, String savePath, Collage collage, List<StickerDrawable> stickerList) throws Exception {

        Bitmap b = null;

        WatermarkStickerDrawable watermark = WatermarkStickerDrawable.findWatermark(stickerList);

        String videoPath = collage.getBackgroundUri().getPath();

        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            int videoWidth;
            int videoHeight;
            try {
                // Width and height come from the file's metadata. A missing or non-numeric value
                // makes Integer.valueOf throw, and the retriever is released either way.
                retriever.setDataSource(videoPath);
                videoWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } finally {
                retriever.release();
            }

            // The overlay is sized by VideoUtils.alignSize rather than by the raw metadata size.
            Point align = VideoUtils.alignSize(videoWidth, videoHeight);
            videoWidth = align.x;
            videoHeight = align.y;

            if (watermark != null) {
                // Glide loads the background at its original size (Integer.MIN_VALUE is Glide's
                // original-size value) with no transformation and no disk or memory cache. A
                // random signature ensures no earlier result is reused, and get() blocks until the
                // bitmap arrives.
                Bitmap bmp = (Bitmap) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(context)
                        .asBitmap().load(collage.getBackgroundUri()).dontTransform()).diskCacheStrategy(DiskCacheStrategy.NONE)).skipMemoryCache(true))
                        .signature(new ObjectKey(UUID.randomUUID().toString())))
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                watermark.isGif = true;
                watermark.setSourceBitmap(bmp);
            }

            b = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            // An offset of 0 and the bitmap's own size make drawCollage render the whole layout in
            // one pass.
            ProcessorWrapper.drawCollage(new Canvas(b), 0, b.getWidth(), b.getHeight(), stickerList, collage);
            InterruptibleIntentService.checkInterrupted();

            Thread callerThread = Thread.currentThread();
            VideoProcessor.MuxThread muxThread = new VideoProcessor.MuxThread(callerThread, videoPath, savePath, b);
            muxThread.start();
            try {
                // join blocks until muxing ends, and it also makes the error field written by that
                // thread visible here.
                muxThread.join();
            } catch (InterruptedException e) {
                // The mux thread may still be drawing the overlay, so it is not recycled here.
                b = null;
                throw e;
            }
            InterruptibleIntentService.checkInterrupted();
            if (muxThread.error != null) {
                throw muxThread.error;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Recycled only after the mux thread has finished; never recycled if the join was
            // interrupted.
            if (b != null) b.recycle();
        }
    }

    static class MuxThread extends Thread {

        Exception error;
        private Thread callerThread;
        private String inputPath;
        private String outputPath;
        private Bitmap overlay;

        public MuxThread(Thread thread, String input, String output, Bitmap b) {
            super("MuxThread");
            callerThread = thread;
            inputPath = input;
            outputPath = output;
            overlay = b;
        }

        /**
         * Only constructs ExtractDecodeEditEncodeMux and keeps no reference to it. Any exception
         * is stored in error for the joining thread instead of escaping the thread.
         */
        @Override
        public void run() {
            try {
                new ExtractDecodeEditEncodeMux(callerThread, inputPath, outputPath, overlay);
            } catch (Exception e) {
                e.printStackTrace();
                error = e;
            }
        }
    }
}
