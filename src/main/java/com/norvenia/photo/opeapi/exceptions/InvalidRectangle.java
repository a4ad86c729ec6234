package com.norvenia.photo.opeapi.exceptions;

/**
 * The crop rectangle sent with an image was rejected by the server.
 */
public class InvalidRectangle extends OpeApiException {

    public InvalidRectangle(String code, String description) {
        super(code, description);
    }
}
