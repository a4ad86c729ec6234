package com.norvenia.kbd.services.processing;

public class KbdProcessorUtils {

    /**
     * Always true, while prepare and release do nothing.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static void prepare() {
    }

    public static void release() {
    }
}
