package com.norvenia.photolab.events;

/**
 * The number of reposts (children) of a composition changed.
 */
public class NewRepostEvent {

    public final long compositionId;
    public final int count;

    public NewRepostEvent(long compositionId, int count) {
        this.compositionId = compositionId;
        this.count = count;
    }
}
