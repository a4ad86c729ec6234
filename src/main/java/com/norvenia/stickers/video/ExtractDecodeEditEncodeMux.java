/*
 * Re-encodes video in one decode-draw-encode loop. MediaExtractor samples feed a MediaCodec
 * decoder. Each decoded YUV image is converted to ARGB, drawn stretched onto a frame bitmap with
 * the overlay on top, and passed to FrameEncoder with its presentation time. After the video's end
 * of stream and finishVideo, the audio samples are copied unchanged through writeExtraSample. The
 * finally block releases the decoder, the encoder and both extractors on every exit path.
 */
package com.norvenia.stickers.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * Re-encodes a video with a bitmap drawn over every frame, keeping its audio. The whole job runs
 * in the constructor, on the calling thread; it stops with InterruptedException as soon as
 * callerThread (the thread waiting for it) is interrupted. Frames are scaled to the overlay's
 * size, which is the output size.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ExtractDecodeEditEncodeMux {
    /**
     * Microseconds, so each dequeue waits at most 10 ms before the loop checks for interruption
     * again.
     */
    private static final long TIMEOUT_US = 10000;

    public ExtractDecodeEditEncodeMux(Thread callerThread, String inputPath, String outputPath, Bitmap overlay) throws Exception {
        MediaExtractor videoExtractor = new MediaExtractor();
        MediaExtractor audioExtractor = null;
        MediaCodec decoder = null;
        FrameEncoder encoder = null;
        try {
            videoExtractor.setDataSource(inputPath);
            int videoTrack = findTrack(videoExtractor, "video/");
            // A video track is required; audio is optional.
            if (videoTrack < 0) {
                throw new IllegalArgumentException("No video track in " + inputPath);
            }
            videoExtractor.selectTrack(videoTrack);
            MediaFormat inputFormat = videoExtractor.getTrackFormat(videoTrack);

            MediaFormat audioFormat = null;
            // A second extractor has its own read position, so audio is read from the start of the
            // file after the video pass.
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(inputPath);
            int audioTrack = findTrack(audioExtractor, "audio/");
            if (audioTrack >= 0) {
                audioExtractor.selectTrack(audioTrack);
                audioFormat = audioExtractor.getTrackFormat(audioTrack);
            }

            // Uses 30 when the container gives no frame rate.
            int frameRate = inputFormat.containsKey(MediaFormat.KEY_FRAME_RATE)
                    ? inputFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            encoder = new FrameEncoder(outputPath, overlay.getWidth(), overlay.getHeight(), frameRate, audioFormat);

            // Asks for flexible YUV420 so that getOutputImage returns a planar Image for
            // YuvConverter.
            inputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            // No surface is given, so frames come out in buffers read through getOutputImage.
            decoder.configure(inputFormat, null, null, 0);
            decoder.start();

            // One frame bitmap and canvas are reused for every output frame; the overlay's size
            // sets the output dimensions.
            Bitmap frame = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect target = new Rect(0, 0, frame.getWidth(), frame.getHeight());
            Bitmap decoded = null;
            int[] pixels = null;

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            // Each turn queues at most one input sample and takes at most one output buffer. The
            // loop ends only on an output buffer flagged end of stream, so frames still inside the
            // decoder after input ends are drawn too.
            while (!outputDone) {
                checkInterrupted(callerThread);
                if (!inputDone) {
                    int inIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                        int size = videoExtractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            // A negative size means no samples are left; an empty buffer flagged
                            // end of stream tells the decoder to flush.
                            decoder.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, videoExtractor.getSampleTime(), 0);
                            videoExtractor.advance();
                        }
                    }
                }
                int outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    // Empty buffers, such as an end-of-stream buffer with no frame, are released
                    // without encoding.
                    if (info.size > 0) {
                        Image image = decoder.getOutputImage(outIndex);
                        // Buffers are reallocated only when the decoded size changes; 1920x1080
                        // needs 2,073,600 ints.
                        if (decoded == null || decoded.getWidth() != image.getWidth() || decoded.getHeight() != image.getHeight()) {
                            decoded = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                            pixels = new int[image.getWidth() * image.getHeight()];
                        }
                        YuvConverter.imageToArgb(image, pixels);
                        image.close();
                        decoded.setPixels(pixels, 0, decoded.getWidth(), 0, 0, decoded.getWidth(), decoded.getHeight());
                        // A null source rect stretches the whole decoded frame over target, so its
                        // aspect ratio changes when the overlay's differs.
                        canvas.drawBitmap(decoded, null, target, paint);
                        canvas.drawBitmap(overlay, 0, 0, paint);
                        encoder.encode(frame, info.presentationTimeUs);
                    }
                    decoder.releaseOutputBuffer(outIndex, false);
                    // Checked after releasing, so the last buffer is also returned to the codec.
                    outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            encoder.finishVideo();

            if (audioTrack >= 0) {
                // The buffer is sized from KEY_MAX_INPUT_SIZE when present, otherwise 256 KiB.
                ByteBuffer buffer = ByteBuffer.allocate(audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                        ? audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 256 * 1024);
                MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
                int size;
                while ((size = audioExtractor.readSampleData(buffer, 0)) >= 0) {
                    checkInterrupted(callerThread);
                    // Sync samples are marked as key frames; size, time and flags come from the
                    // current sample.
                    sample.set(0, size, audioExtractor.getSampleTime(),
                            (audioExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    encoder.writeExtraSample(buffer, sample);
                    audioExtractor.advance();
                }
            }
        } finally {
            if (decoder != null) {
                // stop may throw if the decoder failed or never started; ignoring it lets release
                // and the other cleanup still run.
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
            }
            if (encoder != null) {
                encoder.release();
            }
            videoExtractor.release();
            if (audioExtractor != null) {
                audioExtractor.release();
            }
        }
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static void checkInterrupted(Thread callerThread) throws InterruptedException {
        // Either the waiting caller or the worker thread itself being interrupted stops the job.
        if (callerThread.isInterrupted() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
