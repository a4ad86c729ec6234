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

    /**
     * Nothing to do: the keyboard feature keeps no state about source images.
     */
    public static void onImageNotAccessible() {
    }
}
