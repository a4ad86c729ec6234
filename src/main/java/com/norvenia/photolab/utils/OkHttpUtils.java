/*
 * Supplies shared OkHttp clients and builders that set the same timeouts and a User-Agent header.
 * On devices where TLS 1.2 is not on by default, the builders also get a socket factory that
 * restricts sockets to TLS 1.2. The default and fallback clients are built lazily and cached in
 * volatile fields under double-checked locking. Both use a 15 s connect timeout and 10 s read and
 * write timeouts. UserAgentInterceptor is added to every builder from createClientBuilder;
 * CommonParamsInterceptor, which adds device parameters to request URLs, is not added there.
 */
package com.norvenia.photolab.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;
import com.norvenia.photo.opeapi.OpeApi;
import okhttp3.Interceptor;
import okhttp3.Response;
import android.annotation.SuppressLint;
import android.content.Context;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import okhttp3.HttpUrl;
import okhttp3.Request;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class OkHttpUtils {
    public static final MediaType IMAGE_MEDIA_TYPE = MediaType.get("image/*");

    private static volatile OkHttpClient defaultClient;
    private static volatile OkHttpClient fallbackClient;

    private OkHttpUtils() {
    }

    public static OkHttpClient getDefaultClient() {
        // The volatile field is read once into a local on the fast path. The second check under
        // the lock keeps two threads from both building a client.
        OkHttpClient result = defaultClient;
        if (result != null) return result;

        synchronized (OkHttpUtils.class) {
            result = defaultClient;
            if (result != null) return result;

            final OkHttpClient.Builder builder = createClientBuilder(10000L);
            defaultClient = result = builder.build();
        }
        return result;
    }

    public static OkHttpClient getClient() {
        return getDefaultClient();
    }

    public static OkHttpClient getApiClient() {
        return getDefaultClient();
    }

    /**
     * A new client builder whose write and read timeouts are timeoutMillis.
     */
    public static OkHttpClient.Builder buildClient(long timeoutMillis) {
        return createClientBuilder(timeoutMillis);
    }

    /**
     * Built the same way as the default client but as a separate instance, so it has its own
     * connection pool and dispatcher.
     */
    public static OkHttpClient getFallbackClient() {
        OkHttpClient result = fallbackClient;
        if (result != null) return result;

        synchronized (OkHttpUtils.class) {
            result = fallbackClient;
            if (result != null) return result;

            OkHttpClient.Builder builder = createClientBuilder(10000L);
            fallbackClient = result = builder.build();
        }
        return result;
    }

    /**
     * The derived client keeps the source client's interceptors and pool. The second value sets
     * both write and read timeouts: withTimeouts(c, 5000, 30000) gives a 5 s connect timeout and
     * 30 s for write and read.
     */
    public static OkHttpClient withTimeouts(OkHttpClient client, long timout, long readTimeout) {
        return client.newBuilder()
                .connectTimeout(timout, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    public static OkHttpClient.Builder createClientBuilder(long timeoutMillis) {
        // The connect timeout is fixed at 15000 ms whatever timeoutMillis is.
        OkHttpClient.Builder result = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS);

        result.addInterceptor(OkHttpUtils.UserAgentInterceptor.getInstance());

        return enableTls12(result);
    }

    /**
     * Null or an empty type gives the default, "image/png" gives "image/png", and a type with an
     * empty subtype gives the type alone.
     */
    public static String mimeTypeOrDefault(MediaType mediaType, String defaultMimeType) {
        String out = defaultMimeType;
        if (mediaType != null) {
            if (!Utils.isEmpty(mediaType.type())) {
                out = Utils.isEmpty(mediaType.subtype()) ?
                        mediaType.type() : (mediaType.type() + "/" + mediaType.subtype());
            }
        }
        return out;
    }

    private static OkHttpClient.Builder enableTls12(OkHttpClient.Builder builder) {

        // Where Utils reports TLS 1.2 as enabled by default, the builder is returned unchanged.
        if (!Utils.isTls12EnabledByDefault()) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null key managers, trust managers and random source make the context use the
                // platform defaults.
                sc.init(null, null, null);
                OkHttpUtils.Tls12SocketFactory socketFactory = new OkHttpUtils.Tls12SocketFactory(sc.getSocketFactory());
                builder.sslSocketFactory(socketFactory);

                ConnectionSpec connectionSpec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // OkHttp tries the specs in list order: strict TLS 1.2 first, then TLS 1.0–1.2
                // with four ECDSA suites, then plain COMPATIBLE_TLS. CLEARTEXT keeps http URLs
                // allowed once the list is replaced.
                List<ConnectionSpec> connectionSpecs = new ArrayList<>(4);
                connectionSpecs.add(connectionSpec);
                ConnectionSpec compatible = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1, TlsVersion.TLS_1_0)
                        .cipherSuites(CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA)
                        .build();
                connectionSpecs.add(compatible);
                connectionSpecs.add(ConnectionSpec.COMPATIBLE_TLS);
                connectionSpecs.add(ConnectionSpec.CLEARTEXT);
                builder.connectionSpecs(connectionSpecs);
            } catch (Exception exc) {
                // An exception is logged and the builder is returned with whatever was already
                // set, so building a client never fails here.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return builder;
    }

    public static class UserAgentInterceptor implements Interceptor {
        private static volatile OkHttpUtils.UserAgentInterceptor instance;
        private final String userAgent;

        private UserAgentInterceptor() {
            // The user agent is read once, when getInstance is first called, and is then fixed for
            // the process.
            this(OpeApi.getUserAgent());
        }

        private UserAgentInterceptor(String userAgent) {
            this.userAgent = userAgent;
        }

        public static OkHttpUtils.UserAgentInterceptor getInstance() {
            OkHttpUtils.UserAgentInterceptor result = instance;
            if (result != null) {
                return result;
            }
            synchronized (OkHttpUtils.UserAgentInterceptor.class) {
                result = instance;
                if (result == null) {
                    result = new UserAgentInterceptor();
                    instance = result;
                }
            }
            return result;
        }

        @Override // okhttp3.Interceptor
        public Response intercept(Interceptor.Chain chain) throws IOException {
            // header() replaces any User-Agent the request already had rather than adding a second
            // one.
            return chain.proceed(chain.request().newBuilder().header("User-Agent", this.userAgent).build());
        }
    }

    public static class CommonParamsInterceptor implements Interceptor {
        @SuppressLint("StaticFieldLeak")
        private static volatile OkHttpUtils.CommonParamsInterceptor instance;
        private final Context appContext;

        private CommonParamsInterceptor(Context context) {
            this.appContext = context.getApplicationContext();
        }

        /**
         * Only the first caller's context is kept; later calls ignore their argument.
         */
        public static OkHttpUtils.CommonParamsInterceptor getInstance(Context context) {
            OkHttpUtils.CommonParamsInterceptor result = instance;
            if (result != null) {
                return result;
            }
            synchronized (OkHttpUtils.CommonParamsInterceptor.class) {
                result = instance;
                if (result == null) {
                    result = new CommonParamsInterceptor(context);
                    instance = result;
                }
            }
            return result;
        }

        @Override // okhttp3.Interceptor
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();
            Request request;
            try {
                HttpUrl.Builder urlBuilder = original.url().newBuilder();
                AnalyticsDeviceBasicInfo info = AnalyticsDeviceInfo.getInstance(this.appContext);
                Context context = this.appContext;
                // appId=17 is added first, then the device-info object adds its own parameters to
                // the same builder.
                info.addParams(context, urlBuilder.addQueryParameter("appId", "17"));
                // drop every "app_id" query parameter
                urlBuilder.removeAllQueryParameters("app_id");
                // Builds a new request that carries the rewritten URL in place of the original.
                request = original.newBuilder().url(urlBuilder.build()).build();
            } catch (Throwable exc) {
                exc.printStackTrace();
                AnalyticsUtils.logException(exc, this.appContext);
                // If building the parameters throws, the original request goes out unchanged, so a
                // failure here never blocks the call.
                request = original;
            }
            return chain.proceed(request);
        }
    }

    public static class Tls12SocketFactory extends SSLSocketFactory {
        private static final String[] TLS12_PROTOCOLS;
        final SSLSocketFactory delegate;

        static {
            String[] protocols = new String[1];
            protocols[0] = "TLSv1.2";
            TLS12_PROTOCOLS = protocols;
        }

        public Tls12SocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public String[] getDefaultCipherSuites() {
            return this.delegate.getDefaultCipherSuites();
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public String[] getSupportedCipherSuites() {
            return this.delegate.getSupportedCipherSuites();
        }

        @Override // javax.net.ssl.SSLSocketFactory
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls12Socket(this.delegate.createSocket(s, host, port, autoClose));
        }

        @Override // javax.net.SocketFactory
        public Socket createSocket(String host, int port) throws IOException {
            return enableTls12Socket(this.delegate.createSocket(host, port));
        }

        @Override // javax.net.SocketFactory
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls12Socket(this.delegate.createSocket(host, port, localHost, localPort));
        }

        @Override // javax.net.SocketFactory
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls12Socket(this.delegate.createSocket(host, port));
        }

        @Override // javax.net.SocketFactory
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls12Socket(this.delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Sockets that are not SSL are returned untouched. SSL sockets get TLS 1.2 as their only
         * enabled protocol, replacing whatever the delegate enabled.
         */
        private static Socket enableTls12Socket(Socket socket) {
            if (socket instanceof SSLSocket) {
                ((SSLSocket) socket).setEnabledProtocols(TLS12_PROTOCOLS);
            }
            return socket;
        }
    }
}
