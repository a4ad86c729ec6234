package com.norvenia.stickers.video;

import android.graphics.Point;

public class VideoUtils {

    /**
     * Rounds both sides down to a multiple of 16, the block size video encoders need (at least
     * 16). For example, 1080x1920 stays as is and 1000x562 gives 992x560.
     */
    public static Point alignSize(int width, int height) {
        return new Point(Math.max(16, width / 16 * 16), Math.max(16, height / 16 * 16));
    }
}
