package com.norvenia.photolab.client;

import java.util.Date;

public class CompositionAPI$UserActivity {

    public long id;

    public String type;

    public CompositionAPI$User user;

    public CompositionAPI$Doc doc;

    public CompositionAPI$Comment comment;

    public Date createdAt;

    public boolean isNew;

    private CompositionAPI$UserActivity$Type validatedType;

    /**
     * Maps the raw string once and caches the result, so later changes to type are ignored.
     * new_comment without a comment becomes UNKNOWN, and so does unlike.
     */
    public CompositionAPI$UserActivity$Type getType() {
        if (this.validatedType != null) {
            return this.validatedType;
        } else {
            if (CompositionAPI$UserActivity$Type.NEW_COMMENT.text.equals(type) && comment != null) {
                return this.validatedType = CompositionAPI$UserActivity$Type.NEW_COMMENT;
            } else if (CompositionAPI$UserActivity$Type.LIKE.text.equals(type)) {
                return this.validatedType = CompositionAPI$UserActivity$Type.LIKE;
            } else if (CompositionAPI$UserActivity$Type.REPOST.text.equals(type)) {
                return this.validatedType = CompositionAPI$UserActivity$Type.REPOST;
            } else {
                return this.validatedType = CompositionAPI$UserActivity$Type.UNKNOWN;
            }
        }
    }

    /**
     * Only comment, like and repost pass. Unlike and unmatched strings are rejected.
     */
    public boolean isValidType() {
        CompositionAPI$UserActivity$Type type = this.getType();
        return type == CompositionAPI$UserActivity$Type.NEW_COMMENT || type == CompositionAPI$UserActivity$Type.LIKE
                || type == CompositionAPI$UserActivity$Type.REPOST;
    }
}
