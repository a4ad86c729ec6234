package com.norvenia.stickers.video;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.media.Image;
import android.os.Build;

import java.nio.ByteBuffer;

/**
 * BT.601 conversions between ARGB pixels and the planes of a YUV 4:2:0 Image.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class YuvConverter {

    private YuvConverter() {
    }

    static void imageToArgb(Image image, int[] out) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int yy = (yBuf.get(y * yRow + x * yPix) & 0xFF) - 16;
                int u = (uBuf.get((y / 2) * uRow + (x / 2) * uPix) & 0xFF) - 128;
                int v = (vBuf.get((y / 2) * vRow + (x / 2) * vPix) & 0xFF) - 128;
                int c = 298 * Math.max(0, yy);
                int r = clamp((c + 409 * v + 128) >> 8);
                int g = clamp((c - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((c + 516 * u + 128) >> 8);
                out[y * width + x] = Color.argb(0xFF, r, g, b);
            }
        }
    }

    static void argbToImage(int[] argb, int width, int height, Image image) {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();
        int yRow = planes[0].getRowStride(), yPix = planes[0].getPixelStride();
        int uRow = planes[1].getRowStride(), uPix = planes[1].getPixelStride();
        int vRow = planes[2].getRowStride(), vPix = planes[2].getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = argb[y * width + x];
                int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
                yBuf.put(y * yRow + x * yPix, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((y & 1) == 0 && (x & 1) == 0) {
                    uBuf.put((y / 2) * uRow + (x / 2) * uPix, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    vBuf.put((y / 2) * vRow + (x / 2) * vPix, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
