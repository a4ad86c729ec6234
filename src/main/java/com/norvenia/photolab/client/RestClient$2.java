/*
 * Application interceptor that every request from the REST client passes through. It asks for
 * JSON, adds the stored access token when there is one, and appends device-info parameters to the
 * URL before handing the request on.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import okhttp3.HttpUrl;
import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class RestClient$2 implements Interceptor {
    final Context context;

    RestClient$2(Context context) {
        this.context = context;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original.newBuilder()
                .header("Accept", "application/json")
                .method(original.method(), original.body());

        // The token is read on each request, so one saved after the client was built is sent
        // without rebuilding the client. A missing or empty token leaves the header off.
        String token = UserToken.getToken(context);

        if (!Utils.isEmpty(token))
            requestBuilder.header("Access-Token", token);

        HttpUrl.Builder urlB = original.url().newBuilder();
        // addParams adds the device info to a copy of the original URL, and the result replaces
        // the request URL.
        AnalyticsDeviceInfo.getInstance(context).addParams(context, urlB);
        requestBuilder.url(urlB.build());

        Request request = requestBuilder.build();
        return chain.proceed(request);
    }
}
