package com.norvenia.photolab.client;

/**
 * Response body of auth: the signed-in user and a token string.
 */
public class CompositionAPI$AuthResult {
    public CompositionAPI$User me;
    public String token;
}
