package com.norvenia.photolab.client;

/**
 * Linked accounts under fb, ig and gl. Any of them may be null.
 */
public class CompositionAPI$Social {
    public CompositionAPI$SocialItem fb;
    public CompositionAPI$SocialItem ig;
    public CompositionAPI$SocialItem gl;
}
