package com.norvenia.photolab.utils;

import com.norvenia.photo.opeapi.OpeApi;

import okhttp3.Interceptor;
import okhttp3.Interceptor$Chain;
import okhttp3.Response;

/**
 * Adds the User-Agent header to every request. The value is read once from OpeApi.getUserAgent()
 * when the singleton is built, so later changes there are not picked up.
 */
public class OkHttpUtils$UserAgentInterceptor implements Interceptor {
    private static volatile OkHttpUtils$UserAgentInterceptor instance;
    private final String userAgent;

    private OkHttpUtils$UserAgentInterceptor() {
        this(OpeApi.getUserAgent());
    }

    private OkHttpUtils$UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Double-checked locking on a volatile field, so only one instance is ever created.
     */
    public static OkHttpUtils$UserAgentInterceptor getInstance() {
        OkHttpUtils$UserAgentInterceptor result = instance;
        if (result != null) {
            return result;
        }
        synchronized (OkHttpUtils$UserAgentInterceptor.class) {
            result = instance;
            if (result == null) {
                result = new OkHttpUtils$UserAgentInterceptor();
                instance = result;
            }
        }
        return result;
    }

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor$Chain chain) {
        return chain.a(chain.a().a().a("User-Agent", this.userAgent).a());
    }
}
