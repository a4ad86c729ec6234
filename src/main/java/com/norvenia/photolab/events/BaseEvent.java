package com.norvenia.photolab.events;

/**
 * Base of events that belong to one processing, upload or share session. Screens keep the id of
 * the session they started and ignore events carrying another id; ids are compared exactly.
 */
public class BaseEvent {

    private static final Object LOCK = new Object();
    private static long lastSessionId;

    public final double sessionId;

    public BaseEvent(double sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * A new id, unique in this process and later than any earlier one: the current time in
     * milliseconds, moved forward when two ids are asked for in the same millisecond.
     */
    public static double newSessionId() {
        synchronized (LOCK) {
            long id = Math.max(System.currentTimeMillis(), lastSessionId + 1);
            lastSessionId = id;
            return id;
        }
    }

}
