package com.norvenia.photolab.exceptions;

import retrofit2.Response;

/**
 * The server answered 401: the user token is no longer valid.
 */
public class UnauthorizedResponse extends ErrorServerResponse {

    public UnauthorizedResponse(Response<?> response) {
        super(response);
    }
}
