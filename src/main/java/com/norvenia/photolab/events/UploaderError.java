package com.norvenia.photolab.events;

/**
 * Uploading the photo of the session failed; posted sticky.
 */
public class UploaderError extends BaseEvent {

    public final Throwable error;

    public UploaderError(double sessionId, Throwable error) {
        super(sessionId);
        this.error = error;
    }
}
