package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import okhttp3.HttpUrl;
import okhttp3.HttpUrl$Builder;
import okhttp3.Interceptor;
import okhttp3.Interceptor$Chain;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton that holds only the application context, so the static field keeps no Activity alive.
 */
public class OkHttpUtils$CommonParamsInterceptor implements Interceptor {
    @SuppressLint("StaticFieldLeak")
    private static volatile OkHttpUtils$CommonParamsInterceptor instance;
    private final Context appContext;

    private OkHttpUtils$CommonParamsInterceptor(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the context from the first call is used; later arguments are ignored.
     */
    public static OkHttpUtils$CommonParamsInterceptor getInstance(Context context) {
        OkHttpUtils$CommonParamsInterceptor result = instance;
        if (result != null) {
            return result;
        }
        synchronized (OkHttpUtils$CommonParamsInterceptor.class) {
            result = instance;
            if (result == null) {
                result = new OkHttpUtils$CommonParamsInterceptor(context);
                instance = result;
            }
        }
        return result;
    }

    @Override // okhttp3.Interceptor
    public Response intercept(Interceptor$Chain chain) {
        Request original = chain.a();
        try {
            HttpUrl$Builder urlBuilder = original.a.h();
            AnalyticsDeviceBasicInfo info = AnalyticsDeviceInfo.getBasicInfo(this.appContext);
            Context context = this.appContext;
            // Adds appId=17 plus the device parameters from AnalyticsDeviceBasicInfo to every
            // request URL.
            info.addParams(context, urlBuilder.a("appId", "17"));
            // drop every "app_id" query parameter
            if (urlBuilder.g != null) {
                urlBuilder.c(HttpUrl.a("app_id", " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false, false, true, true));
            }
            // Sends a new request that carries the rewritten URL in place of the original.
            return chain.a(original.a().a(urlBuilder.b()).a());
        } catch (Throwable exc) {
            exc.printStackTrace();
            AnalyticsUtils.logException(exc, this.appContext);
            return chain.a(original);
        }
    }
}
