/*
 * Passes the bitmap and radius to FastBlur.a and returns the same Bitmap instance it was given,
 * not a new one.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;

import net.qiujuer.imageblurring.util.FastBlur;

public class BlurHelper {

    public static Bitmap blurBitmap(Bitmap doBlur, int radius) {
        long start = System.currentTimeMillis();
        FastBlur.a(doBlur, (int) (float) radius);
        return doBlur;
    }
}
