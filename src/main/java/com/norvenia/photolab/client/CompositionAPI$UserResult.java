package com.norvenia.photolab.client;

import java.util.ArrayList;

/**
 * Response of me and user: counters, the user and a doc list.
 */
public class CompositionAPI$UserResult {
    public int sumLikes;
    public int sumDocs;
    public int newLikes;
    public int newFollowers;
    public CompositionAPI$User user;
    public ArrayList<CompositionAPI$Doc> feed;

}
