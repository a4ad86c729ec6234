package com.norvenia.photolab.events;

/**
 * Creating a composition for the session failed.
 */
public class CompositionErrorEvent extends BaseEvent {

    public final Throwable error;

    public CompositionErrorEvent(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
