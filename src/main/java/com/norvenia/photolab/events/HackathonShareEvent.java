package com.norvenia.photolab.events;

/**
 * The share link of a hackathon post was created.
 */
public class HackathonShareEvent {

    public final String shareUri;
    public final String postUuid;
    /**
     * The share params the page sent, to match the event with the request.
     */
    public final String paramsJson;

    public HackathonShareEvent(String shareUri, String postUuid, String paramsJson) {
        this.shareUri = shareUri;
        this.postUuid = postUuid;
        this.paramsJson = paramsJson;
    }
}
