/*
 * Throttles actions: isAllowed returns true at most once per interval, 300 ms by default, and
 * records the time of each allowed call.
 */
package com.norvenia.photolab.utils;

public class UltrafastActionBlocker {
    private final long intervalMillis;

    public boolean enabled;

    private long lastActionTime;

    public UltrafastActionBlocker() {
        this(300);
    }

    private UltrafastActionBlocker(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public final boolean isAllowed() {
        boolean allowed = false;

        // While enabled is true every call is refused and the stored time is left unchanged.
        if (!enabled) {
            long t = System.currentTimeMillis();
            if (t - lastActionTime > intervalMillis) {
                lastActionTime = t;
                allowed = true;
            }
        }

        return allowed;
    }
}
