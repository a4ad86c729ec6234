package com.norvenia.photolab.events;

/**
 * A composition was liked or unliked; carries its new like count.
 */
public class MixLikeEvent {

    public final long docId;
    public final int likes;
    public final boolean liked;

    public MixLikeEvent(long docId, int likes, boolean liked) {
        this.docId = docId;
        this.likes = likes;
        this.liked = liked;
    }
}
