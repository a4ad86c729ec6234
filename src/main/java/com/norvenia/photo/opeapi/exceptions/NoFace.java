package com.norvenia.photo.opeapi.exceptions;

/**
 * The server found no face on the photo.
 */
public class NoFace extends OpeApiException {

    public NoFace(String code, String description) {
        super(code, description);
    }
}
