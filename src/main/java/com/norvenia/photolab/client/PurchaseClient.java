/*
 * Lazily builds one shared PurchaseAPI. createNewClient picks the test or production base URL from
 * RestClient.isUseTestServer and adds the purchase interceptor and a curl logger. It also uses
 * RestClient's Gson, so responses parse the same way as the rest of the client.
 */
package com.norvenia.photolab.client;

import android.content.Context;

import com.moczul.ok2curl.CurlInterceptor;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PurchaseClient {
    private static final String TEST_BASE_URL = "http://testing.purchases.service.example/";
    private static final String PROD_BASE_URL = "https://purchases.service.example/";

    private static PurchaseAPI sApiInterface;

    /**
     * Double-checked creation under the class lock using the application context; later calls
     * reuse the first instance and ignore their context argument.
     */
    public static PurchaseAPI getClient(Context context) {
        PurchaseAPI localInstance = sApiInterface;
        if (localInstance == null) {
            synchronized (PurchaseClient.class) {
                localInstance = sApiInterface;
                if (localInstance == null) {
                    OkHttpClient.Builder builder = OkHttpUtils.createClientBuilder(10000);
                    sApiInterface = localInstance = createNewClient(context.getApplicationContext(), builder);
                }
            }
        }
        return localInstance;
    }

    public static PurchaseAPI createNewClient(Context context, OkHttpClient.Builder builder) {
        // Added before the curl interceptor, so the logged command includes the Accept header and
        // device parameters this interceptor adds.
        builder.addInterceptor(new PurchaseInterceptor(context));
        builder.addInterceptor(new CurlInterceptor(new PurchaseCurlLogger()));
        String url = RestClient.isUseTestServer(context) ? TEST_BASE_URL : Utils.adjustUrlScheme(context, PROD_BASE_URL);
        Retrofit client = new Retrofit.Builder()
                .baseUrl(Utils.adjustUrlScheme(context, url))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create(RestClient.getGson()))
                .build();
        return client.create(PurchaseAPI.class);
    }
}
