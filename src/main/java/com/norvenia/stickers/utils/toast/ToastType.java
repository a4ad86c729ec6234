package com.norvenia.stickers.utils.toast;

/**
 * What a toast tells: an error, a plain message or a usage tip. isShort gives its duration.
 */
public enum ToastType {
    ERROR(false),
    MESSAGE(true),
    TIP(false);

    public final boolean isShort;

    ToastType(boolean isShort) {
        this.isShort = isShort;
    }

    public int getDuration() {
        return isShort ? android.widget.Toast.LENGTH_SHORT : android.widget.Toast.LENGTH_LONG;
    }
}
