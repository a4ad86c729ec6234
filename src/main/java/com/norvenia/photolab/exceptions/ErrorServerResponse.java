package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * The server answered with an unsuccessful status; code and description come from the response.
 */
public class ErrorServerResponse extends HttpException {

    public ErrorServerResponse(Response<?> response) {
        super(response.code(), response.message());
    }

    public ErrorServerResponse(String description) {
        super(null, description);
    }
}
