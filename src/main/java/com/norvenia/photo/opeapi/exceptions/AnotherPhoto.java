package com.norvenia.photo.opeapi.exceptions;

/**
 * The server found a different person on the photo than the one expected.
 */
public class AnotherPhoto extends OpeApiException {

    public AnotherPhoto(String code, String description) {
        super(code, description);
    }
}
