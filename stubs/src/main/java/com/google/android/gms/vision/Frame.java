// Stand-in for the Mobile Vision API (com.google.android.gms:play-services-vision), which no registry serves; one
// image to run a detector on. Members keep the minified names the project calls.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Frame {
    /** The frame's metadata. */
    public final Metadata a = new Metadata();
    private Bitmap bitmap;
    private ByteBuffer imageData;

    Frame() {
    }

    /** Sets the frame's bitmap. */
    public static void a(Frame frame, Bitmap bitmap) {
        frame.bitmap = bitmap;
    }

    /** getBitmap(). */
    public static Bitmap a(Frame frame) {
        return frame.bitmap;
    }

    /** getGrayscaleImageData(). */
    public static ByteBuffer b(Frame frame) {
        return frame.imageData;
    }

    public static class Metadata {
        private int width;
        private int height;

        /** Sets the width. */
        public static void a(Metadata metadata, int width) {
            metadata.width = width;
        }

        /** Sets the height. */
        public static void b(Metadata metadata, int height) {
            metadata.height = height;
        }
    }

    public static class Builder {
        /** The frame being built. */
        public final Frame a = new Frame();
    }
}
