// Stand-in for androidndkgif's encoder (com.waynejo:androidndkgif, a JNI library no registry serves): encodes the
// frames into an animated GIF file by handing them on to Square's pure-Java GIF encoder (com.squareup:gifencoder),
// which quantises each frame to 256 colours by median cut with Floyd-Steinberg dithering and LZW-compresses it.
// The GIF loops forever; each frame keeps its own delay.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class GifEncoder {

    /** How the native library traded speed for memory; every type gives the same GIF here. */
    public enum EncodingType {
        ENCODING_TYPE_SIMPLE_FAST,
        ENCODING_TYPE_FAST,
        ENCODING_TYPE_NORMAL_LOW_MEMORY,
        ENCODING_TYPE_STABLE_HIGH_MEMORY
    }

    private static final int LOOP_FOREVER = 0;

    private OutputStream out;
    private com.squareup.gifencoder.GifEncoder encoder;
    private int width;
    private int height;

    /** Starts a GIF of the given size at path. */
    public void init(int width, int height, String path, EncodingType encodingType) throws IOException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        try {
            encoder = new com.squareup.gifencoder.GifEncoder(out, width, height, LOOP_FOREVER);
        } catch (IOException e) {
            out.close();
            out = null;
            throw e;
        }
    }

    /** Adds a frame of the GIF's size, shown for delayMs milliseconds. */
    public void encodeFrame(Bitmap frame, int delayMs) throws IOException {
        if (encoder == null) {
            throw new IllegalStateException("init() was not called or the encoder is closed");
        }
        if (frame.getWidth() != width || frame.getHeight() != height) {
            throw new IllegalArgumentException("Frame is " + frame.getWidth() + "x" + frame.getHeight()
                    + ", the GIF is " + width + "x" + height);
        }
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        encoder.addImage(pixels, width, new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS));
    }

    /** Finishes the GIF and closes its file. */
    public void close() throws IOException {
        if (encoder == null) {
            return;
        }
        try {
            encoder.finishEncoding();
        } finally {
            encoder = null;
            out.close();
            out = null;
        }
    }
}
