package com.norvenia.photolab.client;

import java.util.ArrayList;

/**
 * Response of childrenFeed: the child docs, the doc itself and its original author.
 */
public class CompositionAPI$ChildResult {
    public ArrayList<CompositionAPI$Doc> feed;
    public CompositionAPI$Doc self;
    public CompositionAPI$User originalAuthor;
}
