package com.norvenia.photolab.events;

/**
 * The result of the session was saved to the gallery; posted sticky.
 */
public class DownloadDoneEvent extends BaseEvent {

    public DownloadDoneEvent(double sessionId) {
        super(sessionId);
    }
}
