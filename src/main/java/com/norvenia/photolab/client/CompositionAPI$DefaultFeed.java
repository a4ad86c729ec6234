package com.norvenia.photolab.client;

import java.util.List;

/**
 * Response of defaultFeed: a doc list plus a type string.
 */
public class CompositionAPI$DefaultFeed {
    public List<CompositionAPI$Doc> feed;
    public String type;
}
