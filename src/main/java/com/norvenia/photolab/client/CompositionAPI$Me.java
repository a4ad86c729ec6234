package com.norvenia.photolab.client;

/**
 * Viewer flags attached to a doc, user or comment. All default to false.
 */
public class CompositionAPI$Me {
    public boolean liked, bookmarked, isOwner, isFollowed, isFollowing;
}
