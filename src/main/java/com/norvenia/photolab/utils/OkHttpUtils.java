package com.norvenia.photolab.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.ConnectionSpec$Builder;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.OkHttpClient$Builder;
import okhttp3.TlsVersion;
import okhttp3.internal.Util;
import okhttp3.internal.platform.Platform;

/**
 * Lazily built, shared OkHttp clients. Both are built by createClientBuilder with the same
 * argument.
 */
public class OkHttpUtils {
    public static final MediaType IMAGE_MEDIA_TYPE = MediaType.a("image/*");

    private static volatile OkHttpClient defaultClient;
    private static volatile OkHttpClient fallbackClient;

    private OkHttpUtils() {
    }

    /**
     * Double-checked locking on a volatile field: the first read skips the lock, and the second
     * read inside the lock keeps the client from being built twice.
     */
    public static OkHttpClient getDefaultClient() {
        OkHttpClient result = defaultClient;
        if (result != null) return result;

        synchronized (OkHttpUtils.class) {
            result = defaultClient;
            if (result != null) return result;

            // The argument ends up as two timeouts in milliseconds, so 10000L means 10 s.
            final OkHttpClient$Builder builder = createClientBuilder(10000L);
            defaultClient = result = builder.a();
        }
        return result;
    }

    public static OkHttpClient getFallbackClient() {
        OkHttpClient result = fallbackClient;
        if (result != null) return result;

        synchronized (OkHttpUtils.class) {
            result = fallbackClient;
            if (result != null) return result;

            OkHttpClient$Builder builder = createClientBuilder(10000L);
            fallbackClient = result = builder.a();
        }
        return result;
    }

    /**
     * timout goes in the first timeout slot and readTimeout in the other two, all in milliseconds.
     * This is the same layout createClientBuilder uses.
     */
    public static OkHttpClient withTimeouts(OkHttpClient client, long timout, long readTimeout) {
        return client.b()
                .a(timout, TimeUnit.MILLISECONDS)
                .c(readTimeout, TimeUnit.MILLISECONDS)
                .b(readTimeout, TimeUnit.MILLISECONDS)
                .a();
    }

    public static OkHttpClient$Builder createClientBuilder(long minToCacheFileLengthBytes) {
        // The first timeout is fixed at 15 s; the other two take the argument.
        OkHttpClient$Builder result = new OkHttpClient$Builder()
                .a(15000, TimeUnit.MILLISECONDS)
                .c(minToCacheFileLengthBytes, TimeUnit.MILLISECONDS)
                .b(minToCacheFileLengthBytes, TimeUnit.MILLISECONDS);

        // Every client built here carries the shared User-Agent interceptor.
        result.a(OkHttpUtils$UserAgentInterceptor.getInstance());

        return enableTls12(result);
    }

    /**
     * Example: type "image" with subtype "jpeg" gives "image/jpeg", and an empty subtype gives
     * "image". A null mediaType or an empty type gives defaultMimeType.
     */
    public static String mimeTypeOrDefault(MediaType mediaType, String defaultMimeType) {
        String out = defaultMimeType;
        if (mediaType != null) {
            if (!Utils.isEmpty(mediaType.a)) {
                out = Utils.isEmpty(mediaType.b) ?
                        mediaType.a : (mediaType.a + "/" + mediaType.b);
            }
        }
        return out;
    }

    /**
     * Only changes the builder where TLS 1.2 is not on by default. Any failure is logged and the
     * builder is returned with its earlier settings.
     */
    private static OkHttpClient$Builder enableTls12(OkHttpClient$Builder builder) {

        if (!Utils.isTls12EnabledByDefault()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                sc.init(null, null, null);
                OkHttpUtils$Tls12SocketFactory socketFactory = new OkHttpUtils$Tls12SocketFactory(sc.getSocketFactory());
                builder.m = socketFactory;

                builder.n = Platform.c().b(socketFactory);

                ConnectionSpec connectionSpec = new ConnectionSpec$Builder(ConnectionSpec.a)
                        .a(TlsVersion.TLS_1_2)
                        .b();

                // Specs are kept in preference order, with the TLS 1.2-only spec first. The
                // capacity of 4 matches the four entries added.
                List<ConnectionSpec> connectionSpecs = new ArrayList<>(4);
                connectionSpecs.add(connectionSpec);
                // Compatible spec: TLS 1.0 to 1.2, limited to the four listed cipher suites.
                ConnectionSpec compatible = new ConnectionSpec$Builder(ConnectionSpec.b)
                        .a(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .a(CipherSuite.aX,
                                CipherSuite.bi,
                                CipherSuite.ay,
                                CipherSuite.az)
                        .b();
                connectionSpecs.add(compatible);
                connectionSpecs.add(ConnectionSpec.b);
                connectionSpecs.add(ConnectionSpec.c);
                builder.d = Util.a(connectionSpecs);
            } catch (Exception exc) {
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return builder;
    }
}
