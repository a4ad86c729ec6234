package com.norvenia.photolab.events;

/**
 * The description of a composition was edited.
 */
public class DescriptionChangedEvent {

    public final long compositionId;
    public final String description;

    public DescriptionChangedEvent(long compositionId, String description) {
        this.compositionId = compositionId;
        this.description = description;
    }
}
