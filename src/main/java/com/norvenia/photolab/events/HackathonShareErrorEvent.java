package com.norvenia.photolab.events;

/**
 * Creating the share link of a hackathon post failed.
 */
public class HackathonShareErrorEvent {

    public final Throwable error;
    public final String paramsJson;

    public HackathonShareErrorEvent(Throwable error, String paramsJson) {
        this.error = error;
        this.paramsJson = paramsJson;
    }
}
