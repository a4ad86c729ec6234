/*
 * Carries the composition created for a session; listeners match it by the sessionId it inherits
 * from BaseEvent.
 */
package com.norvenia.photolab.events;

import com.norvenia.photolab.models.CompositionModel;

/**
 * A composition was created for the session.
 */
public class CompositionEvent extends BaseEvent {

    public final CompositionModel composition;

    public CompositionEvent(double sessionId, CompositionModel composition) {
        super(sessionId);
        this.composition = composition;
    }
}
