package com.norvenia.photo.opeapi.exceptions;

/**
 * The server could not fetch an uploaded image URL; the image has to be uploaded again.
 */
public class ImageUrlNotFound extends OpeApiException {

    public ImageUrlNotFound(String code, String description) {
        super(code, description);
    }
}
