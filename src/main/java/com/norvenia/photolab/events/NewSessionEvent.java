package com.norvenia.photolab.events;

/**
 * An analytics session started; carries its index.
 */
public class NewSessionEvent {

    public final int sessionIdx;

    public NewSessionEvent(int sessionIdx) {
        this.sessionIdx = sessionIdx;
    }
}
