package com.norvenia.photolab.client;

import java.util.Date;

/**
 * A search term with its result count and creation date.
 */
public class CompositionAPI$Tag {
    public Date createdAt;
    public String term;
    public int amountResults;
}
