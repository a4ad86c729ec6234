package com.norvenia.photo.opeapi.exceptions;

/**
 * The template needs an open mouth and the server found it closed.
 */
public class MouthClosed extends OpeApiException {

    public MouthClosed(String code, String description) {
        super(code, description);
    }
}
