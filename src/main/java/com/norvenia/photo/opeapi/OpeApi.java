package com.norvenia.photo.opeapi;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.norvenia.photo.opeapi.retrofit.Api;
import com.norvenia.photo.opeapi.retrofit.XmlConverterFactory;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Client of the processing server: a task is put with addtask (the image_process_call XML from
 * XmlBuilder, signed with SIGN_KEY) and its result is polled with getresult.
 */
public class OpeApi {

    private static final String BASE_URL = "https://opeapi.service.example/";
    private static final String CLIENT_VERSION = "aiportraits-android/0.9.1";

    /**
     * Both are read from system properties and are empty when unset; with an empty key the task is
     * sent without sign_data.
     */
    public static final String APP_ID = System.getProperty("aiportraits.opeapi.app_id", "");
    public static final String SIGN_KEY = System.getProperty("aiportraits.opeapi.sign_key", "");

    public final Api service;
    /**
     * Sent as the signature field of addtask: the app's signing certificate hash.
     */
    public final String clientParams;

    /**
     * A null client uses OkHttpUtils.getDefaultClient().
     */
    public OpeApi(Context context, OkHttpClient client, String appSignature) {
        this(context, client, appSignature, null);
    }

    /**
     * Pro users on Play pass their licence verification data here. Its lvl_signed_data and
     * lvl_signature fields belong to the six-field addtask, which ProcessorState doesn't use, so
     * they are not kept.
     */
    public OpeApi(Context context, OkHttpClient client, String appSignature,
                  LicensingHelper.VerificationData verificationData) {
        this.clientParams = appSignature;
        this.service = new Retrofit.Builder()
                .baseUrl(Utils.adjustUrlScheme(context, BASE_URL))
                .client(client != null ? client : OkHttpUtils.getDefaultClient())
                .addConverterFactory(XmlConverterFactory.create())
                .build()
                .create(Api.class);
    }

    /**
     * Goes into the owner element of every image_process_call.
     */
    public static String getClientVersion() {
        return CLIENT_VERSION;
    }

    public static String getUserAgent() {
        return CLIENT_VERSION + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * Lowercase hex HMAC-SHA1 of data under key, both as UTF-8. An empty key gives "".
     */
    public static String sign(String data, String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        Charset utf8 = Charset.forName("UTF-8");
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(utf8), "HmacSHA1"));
            byte[] digest = mac.doFinal(data.getBytes(utf8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
