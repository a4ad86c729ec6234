package com.norvenia.photolab.events;

/**
 * Processing for the session failed.
 */
public class ProcessingErrorEvent extends BaseEvent {

    public final Throwable error;

    public ProcessingErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
