/*
 * OkHttp interceptor for purchase requests. It sets an Accept header for JSON, adds
 * AnalyticsDeviceInfo parameters to the URL, and rebuilds the request with the original method and
 * body before passing it down the chain.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

final class PurchaseInterceptor implements Interceptor {

    final Context context;

    PurchaseInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        Request.Builder requestBuilder = original
                .newBuilder()
                .header("Accept", "application/json")
                .method(original.method(), original.body());

        // Starts from the original URL so the path segments and query already present are kept,
        // and the device parameters are added to them.
        HttpUrl.Builder urlBuilder = original.url().newBuilder();
        AnalyticsDeviceInfo.getInstance(context)
                .addParams(context, urlBuilder);

        requestBuilder.url(urlBuilder.build());

        return chain.proceed(requestBuilder.build());
    }
}
