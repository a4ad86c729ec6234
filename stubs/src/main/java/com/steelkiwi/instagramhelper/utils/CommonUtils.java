// Stand-in for InstagramHelper (com.steelkiwi:instagramhelper), which no registry serves; argument checks.
package com.steelkiwi.instagramhelper.utils;

public final class CommonUtils {
    private CommonUtils() {
    }

    /** The value, or a NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
