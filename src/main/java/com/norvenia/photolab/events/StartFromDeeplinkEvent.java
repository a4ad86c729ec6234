package com.norvenia.photolab.events;

import androidx.core.app.TaskStackBuilder;

/**
 * The activities a deep link opens are ready to start; posted sticky.
 */
public class StartFromDeeplinkEvent extends BaseEvent {

    public final TaskStackBuilder taskStack;

    public StartFromDeeplinkEvent(double sessionId, TaskStackBuilder taskStack) {
        super(sessionId);
        this.taskStack = taskStack;
    }
}
