package com.norvenia.photolab.client;

public enum CompositionAPI$UserActivity$Type {
    REPOST("repost"), LIKE("like"), UNLIKE("unlike"), NEW_COMMENT("new_comment"), UNKNOWN("");

    final String text;

    CompositionAPI$UserActivity$Type(String text) {
        this.text = text;
    }

    /**
     * UNLIKE and UNKNOWN both report "unknown".
     */
    public final String getAnalyticsName() {
        if (this == NEW_COMMENT) {
            return "likes_comment";
        } else if (this == LIKE) {
            return "likes_like";
        } else if (this == REPOST) {
            return "likes_repost";
        } else {
            return "unknown";
        }
    }
}
