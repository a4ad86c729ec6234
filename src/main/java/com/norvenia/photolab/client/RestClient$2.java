package com.norvenia.photolab.client;

import android.content.Context;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds a JSON Accept header, the access token when present and device info in the URL to every
 * request.
 */
final class RestClient$2 implements Interceptor {
    final Context context;

    RestClient$2(Context context) {
        this.context = context;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain){
        Request original = chain.a();

        Request.Builder requestBuilder = original.a()
                .a("Accept", "application/json")
                .method(original.b, original.d);

        String token = UserToken.getToken(context);

        // A null or empty token sends no Access-Token header at all.
        if (!Utils.isEmpty((CharSequence) token))
            requestBuilder.a("Access-Token", token);

        HttpUrl.Builder urlB = original.a.h();
        // appendToUrl adds the device info to a copy of the original URL, and the result replaces
        // the request URL.
        AnalyticsDeviceInfo.isTabletFlag(context).appendToUrl(context, urlB);
        requestBuilder.url(urlB.b());

        Request request = requestBuilder.a();
        return chain.proceed(request);
    }
}
