package com.norvenia.photolab.events;

/**
 * Preparing a share for the session failed.
 */
public class ShareErrorEvent extends BaseEvent {

    public final Throwable error;

    public ShareErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
