/*
 * Builds and caches the Retrofit CompositionAPI shared by the app, with OkHttp hooks that add the
 * token, device info and URL scheme handling, and one Gson for JSON. The cache is rebuilt lazily
 * after tokenChanged clears it, which happens when the stored token or provider changes or the
 * server is switched. logout clears the token, social logins, the feed and WebView cookies.
 */
package com.norvenia.photolab.client;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.facebook.login.LoginManager;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.moczul.ok2curl.CurlInterceptor;
import com.steelkiwi.instagramhelper.utils.InstagramSharedPrefUtils;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RestClient {

    public static final String PREF_NAME = "composition_client";
    public static final String KEY_USE_TEST_URL = "use_test_url";

    public static final String PROD_BASE_URL = "https://service.example/api/v1/";
    private static final String TEST_BASE_URL = "http://staging.service.example/api/v1/";

    private static volatile Gson sGsonInstance;
    private static volatile CompositionAPI sApiInterface = null;

    /**
     * Double-checked locking on the volatile field builds the client once under the class lock.
     * The client is held in a static field, so it gets the application context rather than the
     * caller's.
     */
    public static CompositionAPI getClient(Context context) {
        CompositionAPI api = sApiInterface;
        if (api == null) {
            synchronized (RestClient.class) {
                api = sApiInterface;
                if (api == null) {
                    final OkHttpClient.Builder builder = OkHttpUtils.createClientBuilder(10000L);

                    api = createNewClient(context.getApplicationContext(), builder);

                    sApiInterface = api;
                }
            }
        }
        return api;
    }

    /**
     * Adds the authenticator and interceptors to the given builder and returns a new API that is
     * not cached. Interceptors run in the order added, so the curl log shows the headers and
     * device parameters but the URL from before adjustUrlScheme.
     */
    public static CompositionAPI createNewClient(Context context, OkHttpClient.Builder builder) {
        builder.authenticator(new RestClient$1(context));

        builder.addInterceptor(new RestClient$2(context));

        builder.addInterceptor(new CurlInterceptor(new RestClient$3()));

        // batchDocForceProd names a whole URL of its own: it goes where adjustUrlScheme sends the
        // base URL below.
        builder.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(Utils.adjustUrlScheme(context, chain.request().url().toString())).build()));

        // The test URL is used as written and only the production URL goes through adjustUrlScheme
        // here, though the interceptor above passes every request URL through it as well.
        String baseUrl = RestClient.isUseTestServer(context) ? TEST_BASE_URL :
                Utils.adjustUrlScheme(context, PROD_BASE_URL);


        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(getGson()))
                .build()
                .create(CompositionAPI.class);
    }

    // Counts the given response together with all responses that preceded it
    static int responseCount(Response response) {
        // Example: a first 401 has no prior response and gives 1. The 401 on its retry links back
        // to the first and gives 2.
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }

    /**
     * Only drops the cache. Callers that still hold the old API keep using it, and the next
     * getClient builds a fresh one.
     */
    public static void tokenChanged() {
        synchronized (RestClient.class) {
            sApiInterface = null;
        }
    }

    public static boolean isUseTestServer(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_USE_TEST_URL, false);
    }

    /**
     * The flag is read only when a client is built, so tokenChanged is what makes the next
     * getClient use the new server.
     */
    public static void setUseTestServer(Context context, boolean useTest) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_USE_TEST_URL, useTest).apply();
        logout(context);
        tokenChanged();
    }

    public static void logout(Context context) {
        // Each step has its own try. A throw in one step does not skip the steps after it and is
        // only printed.
        try {
            UserToken.clear(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            InstagramSharedPrefUtils.clear(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            FeedLoader.notifyFeedChanged(context);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        try {
            // CookieSyncManager must exist before CookieManager.getInstance on older Android
            // versions.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static Gson getGson() {
        Gson instance = sGsonInstance;
        if (instance == null) {
            synchronized (RestClient.class) {
                instance = sGsonInstance;
                if (instance == null) {
                    GsonBuilder builder = new GsonBuilder();
                    // Maps Java camelCase fields to snake_case JSON names, so a field userName
                    // reads and writes user_name. Dates are a date, a space, then the time in
                    // 24-hour form.
                    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                    builder.setDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                    instance = builder.create();
                    sGsonInstance = instance;
                }
            }
        }

        return instance;
    }
}
