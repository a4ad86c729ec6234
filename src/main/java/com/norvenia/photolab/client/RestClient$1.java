/*
 * OkHttp authenticator for the REST client: it answers an authentication challenge by resending
 * the request with the stored access token.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

final class RestClient$1 implements Authenticator {
    final Context context;

    RestClient$1(Context context) {
        this.context = context;
    }

    // Retries an unauthorized request once, with the current access token
    @Override
    public final Request authenticate(Route route, Response response) {
        // The first challenge gives 1 and is retried. A challenge on that retry gives 2, and
        // returning null makes OkHttp stop.
        int count = RestClient.responseCount(response);
        if (count >= 2) return null;
        String token = UserToken.getToken(context);
        Request.Builder builder = response.request().newBuilder();
        if (token != null)
            builder.header("Access-Token", token);
        return builder.build();
    }
}
