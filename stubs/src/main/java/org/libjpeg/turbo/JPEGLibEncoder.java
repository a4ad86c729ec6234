// Stand-in for the libjpeg-turbo JNI encoder (org.libjpeg.turbo.JPEGLibEncoder), which no registry serves. The
// caller hands the image over in horizontal strips, top to bottom; they are gathered into one bitmap of the full
// size, and a() writes it to the file as a JPEG through Bitmap.compress.
package org.libjpeg.turbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JPEGLibEncoder {
    /** JPEG quality used for the written file. */
    private static final int QUALITY = 95;

    private final String path;
    private final int width;
    private final int height;
    private int nextRow;

    /** The open encoding handle: the image being gathered; null when it could not be made or once closed. */
    public Bitmap a;

    public JPEGLibEncoder(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
        try {
            a = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (IllegalArgumentException | OutOfMemoryError e) {
            a = null;
        }
    }

    /**
     * Appends the strip's rows below the rows written so far (a strip taller than the rows left is cut).
     * Returns an error message, or "" on success.
     */
    public String write(Bitmap handle, Bitmap strip) {
        if (handle == null || handle != a) {
            return "Invalid handle";
        }
        if (strip == null || strip.isRecycled()) {
            return "No strip";
        }
        if (strip.getWidth() != width) {
            return "Strip width " + strip.getWidth() + " differs from image width " + width;
        }
        int rows = Math.min(strip.getHeight(), height - nextRow);
        if (rows <= 0) {
            return "All " + height + " rows are already written";
        }
        new Canvas(handle).drawBitmap(strip, new Rect(0, 0, width, rows), new Rect(0, nextRow, width, nextRow + rows), null);
        nextRow += rows;
        return "";
    }

    /** Finishes: writes the JPEG file and releases the image. Returns an error message, or "" on success. */
    public String a() {
        Bitmap image = a;
        if (image == null) {
            return "Invalid handle";
        }
        a = null;
        try {
            if (nextRow < height) {
                return "Only " + nextRow + " of " + height + " rows were written";
            }
            try (OutputStream out = new FileOutputStream(path)) {
                if (!image.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                    return "JPEG compression failed";
                }
            } catch (IOException e) {
                return "Cannot write " + path + ": " + e.getMessage();
            }
            return "";
        } finally {
            image.recycle();
        }
    }
}
