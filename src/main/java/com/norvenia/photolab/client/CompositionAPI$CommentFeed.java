package com.norvenia.photolab.client;

import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class CompositionAPI$CommentFeed {

    public List<CompositionAPI$Comment> comments;

    public CompositionAPI$Comment commentOwner;

    /**
     * commentOwner counts as one entry. A null or empty comment list adds nothing.
     */
    public int getCount() {
        return (commentOwner != null ? 1 : 0)
                + (!Utils.isCollectionEmpty(comments) ? comments.size() : 0);
    }

}
