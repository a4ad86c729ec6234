package com.norvenia.stickers.utils;

public class Utils$ToastInspector {

    private String lastText;
    private long lastShownNanos;
    private int lastId;
    private long durationNanos;

    public Utils$ToastInspector() {
    }

    /**
     * Suppresses a toast only while the previous toast's duration is still running and it is the
     * same message. Text toasts pass id -1 and resource toasts pass null text, so each kind is
     * compared on its own key.
     */
    final boolean shouldShow(int id, String text, boolean isShort) {
        long nowNanos = System.nanoTime();

        if (nowNanos - lastShownNanos <= durationNanos
                && (text == null || text.equals(lastText))
                && (id == -1 || id == lastId)) {
            return false;
        }

        lastShownNanos = System.nanoTime();
        // This is int arithmetic. 2000 ms gives 2,000,000,000 nanos, just under int max, so a
        // longer duration would overflow.
        durationNanos = ((isShort)?1000:2000)*1000000;
        lastId = id;
        lastText = text;
        return true;
    }
}
