package com.norvenia.stickers.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.IOException;

/**
 * Writes ARGB frames of one size (multiples of 16, see VideoUtils.alignSize) as an H.264 MP4
 * video without sound.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Mp4Writer {
    private final FrameEncoder encoder;

    public Mp4Writer(String outputPath, int width, int height, int frameRate) throws IOException {
        encoder = new FrameEncoder(outputPath, width, height, frameRate, null);
    }

    /**
     * frame must have the writer's size; it is shown from ptsUs on.
     */
    public void addFrame(Bitmap frame, long ptsUs) {
        encoder.encode(frame, ptsUs);
    }

    public void finish() {
        encoder.finishVideo();
    }

    public void release() {
        encoder.release();
    }
}
