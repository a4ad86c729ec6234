/*
 * Lazily builds one shared ImageSearchAPI for the image search host. getClient creates it on first
 * use from an OkHttpUtils builder. createNewClient wires in the request interceptor, curl logging
 * and RestClient's shared Gson, so responses parse the same way as the main client.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.moczul.ok2curl.CurlInterceptor;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ImageSearchClient {
    private static final String BASE_URL = "https://search.service.example/";
    private static volatile ImageSearchAPI sApiInterface;

    /**
     * Double-checked locking on the volatile field, so only one instance is created across
     * threads. The application context is stored so the singleton does not hold the caller's
     * context, and later calls ignore their context argument.
     */
    public static ImageSearchAPI getClient(Context context) {
        ImageSearchAPI localInstance = sApiInterface;
        if (localInstance == null) {
            synchronized (ImageSearchClient.class) {
                localInstance = sApiInterface;
                if (localInstance == null) {
                    OkHttpClient.Builder builder = OkHttpUtils.createClientBuilder(10000);
                    sApiInterface = localInstance = createNewClient(context.getApplicationContext(), builder);
                }
            }
        }
        return localInstance;
    }

    public static ImageSearchAPI createNewClient(Context context, OkHttpClient.Builder builder) {
        // OkHttp runs interceptors in the order they are added, so the curl logger sees the
        // request after the Accept header and device parameters are applied.
        builder.addInterceptor(new ImageSearchInterceptor(context));
        builder.addInterceptor(new CurlInterceptor(new ImageSearchCurlLogger()));
        Retrofit client = new Retrofit.Builder()
                .baseUrl(Utils.adjustUrlScheme(context, BASE_URL))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(RestClient.getGson()))
                .build();
        return client.create(ImageSearchAPI.class);
    }
}
