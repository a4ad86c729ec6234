package com.norvenia.stickers.utils;

import java.text.SimpleDateFormat;

/**
 * Mutable state shared by every createImageFileName call.
 */
class Storage$ImageFileNamer {

    /**
     * Starts at 0, so the first call always takes the reset branch.
     */
    long lastTimeMillis;
    int sequence;
    SimpleDateFormat format;

    public Storage$ImageFileNamer(String format) {
        this.format = new SimpleDateFormat(format);
    }
}
