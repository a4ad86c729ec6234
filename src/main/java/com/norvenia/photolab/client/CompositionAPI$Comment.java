package com.norvenia.photolab.client;

import java.util.Date;

public class CompositionAPI$Comment {

    public long docId;

    public int id;

    public CompositionAPI$Me me;

    public CompositionAPI$Comment parent;

    public String text;

    public Date createdAt;

    public CompositionAPI$User user;

    /**
     * Built once and cached, so later changes to user or text are not reflected. A missing or
     * invalid user yields text alone.
     */
    public String getTextWithAuthorName() {
        if (textWithAuthorName == null) {
            textWithAuthorName = (user != null && user.isValid())
                    ? user.getShortPrintName() + " " + text
                    : text;
        }
        return textWithAuthorName;
    }

    public String textWithAuthorName;
}
