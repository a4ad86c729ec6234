/*
 * Configures the app's Glide instance when Glide builds it: default request options that pick the
 * frame at time 0 and a disk cache in internal storage, plus extra model loaders, decoders and a
 * transcoder. Network loads of a GlideUrl go through an OkHttp client whose interceptor answers
 * from bundled assets when the MD5 of the URL matches a file under assets/preload, and otherwise
 * lets the call reach the network. InputStream data is tried first against a GIF decoder that
 * builds a GifDrawable, an ApplicationInfo model resolves to that package's icon, and InputStream
 * or File data can be decoded bounds-only into BitmapFactory.Options and then turned into a Size.
 * As a result, a request for Size reads image dimensions without decoding pixels.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Marks this as the application module that Glide's annotation processor finds; an app may have
 * only one AppGlideModule.
 */
@GlideModule
public class GlideConfiguration extends AppGlideModule {

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        super.applyOptions(context, builder);

        // The shared defaults are merged with frame(0L), so a request for a video source decodes
        // the frame at 0 microseconds unless the request sets its own frame time.
        builder.setDefaultRequestOptions(new RequestOptions()
                .apply(Utils.getDefaultGlideOption(context))
                .frame(0L));

        // The cache is created lazily under the app's cache directory with the library's default
        // size, so the system may clear it when storage runs low.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context)); // internal diskLruCache
    }

    /**
     * Fetches the icon of the package described by an ApplicationInfo; created per load by
     * DrawableModelLoader and driven by Glide on its worker threads.
     */
    public class DrawableDataFetcher implements DataFetcher<Drawable> {

        private final ApplicationInfo applicationInfo;
        private final Context context;

        DrawableDataFetcher(Context context, ApplicationInfo applicationInfo) {
            this.applicationInfo = applicationInfo;
            this.context = context;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            // The icon is delivered synchronously within this call, and onLoadFailed is never
            // invoked, so any exception from the package manager propagates to Glide instead.
            callback.onDataReady(context.getPackageManager().getApplicationIcon(applicationInfo));
        }

        /**
         * Nothing is opened that would need releasing, and the load completes inside loadData, so
         * cleanup and cancel have nothing to do.
         */
        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @Override
        @NonNull
        public Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @Override
        @NonNull
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }
    }

    /**
     * Maps an ApplicationInfo model to Drawable data, pairing a cache key with a
     * DrawableDataFetcher.
     */
    class DrawableModelLoader implements ModelLoader<ApplicationInfo, Drawable> {
        private final Context context;

        DrawableModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public boolean handles(@NonNull ApplicationInfo applicationInfo) {
            // Accepts every ApplicationInfo, so this loader claims all models of that type once it
            // is prepended.
            return true;
        }

        @Nullable
        @Override
        public LoadData<Drawable> buildLoadData(@NonNull ApplicationInfo applicationInfo, int width, int height, @NonNull Options options) {
            // The cache key wraps the ApplicationInfo object itself, so that object's equals and
            // hashCode decide whether a memory or disk cache entry is reused.
            return new LoadData<>(
                    new ObjectKey(applicationInfo),
                    new DrawableDataFetcher(context, applicationInfo));
        }
    }

    /**
     * Registered in registerComponents for the ApplicationInfo to Drawable pair; Glide calls build
     * to obtain the loader.
     */
    public class DrawableModelLoaderFactory implements ModelLoaderFactory<ApplicationInfo, Drawable> {

        private final Context context;
        DrawableModelLoaderFactory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // The loader never delegates to other loaders, so multiFactory is not consulted.
            return new DrawableModelLoader(context);
        }

        @Override
        public void teardown() {
        }

    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Every GlideUrl load made through this client passes through the interceptor below before
        // any network I/O.
        OkHttpClient okHttpClient = OkHttpUtils.createClientBuilder(30000)
                // Serves images bundled under assets/preload, keyed by the URL's hash, instead of downloading them
                .addInterceptor(new Interceptor() {
                    // Filled at most once through double-checked locking; volatile makes the set
                    // published by one thread visible to others without taking the lock.
                    private volatile Set<String> preloadNames;

                    @NonNull
                    private Set<String> loadPreloadNames() throws IOException {
                        Set<String> result = preloadNames;
                        if (result == null) {
                            // The lock is the outer class object, which also covers the case of
                            // several client instances racing on first use.
                            synchronized (GlideConfiguration.class) {
                                result = preloadNames;
                                if (result == null) {
                                    String[] names = context.getAssets().list("preload");
                                    preloadNames = result = Utils.isEmptyArray(names) ?
                                            Collections.<String>emptySet() :
                                            new HashSet<>(Arrays.asList(names));
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    public Response intercept(Interceptor.Chain chain) throws IOException {
                        Request request = chain.request();
                        try {
                            String url = request.url().toString();
                            // The hash covers the whole URL string, so two URLs that differ only
                            // in their query string map to different asset names.
                            String md5URI = Utils.md5(url);
                            // A set lookup replaces a per-request asset open attempt; only URLs
                            // whose hash is in the listing read from assets.
                            if (loadPreloadNames().contains(md5URI)) {
                                InputStream is = context.getAssets().open("preload/" + md5URI);
                                byte[] content;
                                try {
                                    // Copies the asset fully into memory in 1024-byte chunks, and
                                    // the stream is closed whether or not the copy succeeds.
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[1024];
                                    int read;
                                    while ((read = is.read(buffer)) != -1) {
                                        bos.write(buffer, 0, read);
                                    }
                                    content = bos.toByteArray();
                                } finally {
                                    Utils.closeSilently(is);
                                }
                                new StringBuilder("Intercept and load from assets: ").append(url).append(" as ").append(md5URI);
                                // Builds a synthetic 200 response without touching the network;
                                // the body is always labeled image/jpeg whatever format the asset
                                // bytes hold.
                                return new Response.Builder()
                                        .request(request)
                                        .protocol(Protocol.HTTP_1_1)
                                        .code(HttpURLConnection.HTTP_OK)
                                        .message("OK")
                                        .body(ResponseBody.create(MediaType.get("image/jpeg"), content))
                                        .build();
                            }
                        } catch (Throwable throwable) {
                            // Any failure while hashing, listing or reading an asset is printed
                            // and logged, then the request falls through to the network, so a
                            // broken asset never fails the image load by itself.
                            throwable.printStackTrace();
                            AnalyticsUtils.logException(throwable, context);
                        }
                        return chain.proceed(request);
                    }
                })
                .build();

        // replace removes Glide's default GlideUrl to InputStream loaders in favour of the OkHttp
        // one, prepend places each component ahead of the built-in ones for the same types, and
        // register appends the Options to Size transcoder.
        registry
                .replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient))
                .prepend(InputStream.class, GifDrawable.class,
                        new InputStreamKoralGifDecoder(registry.getImageHeaderParsers(), glide.getArrayPool()))
                .prepend(ApplicationInfo.class, Drawable.class, new DrawableModelLoaderFactory(context))
                .prepend(InputStream.class, BitmapFactory.Options.class, new InputStreamSizeDecoder())
                .prepend(File.class, BitmapFactory.Options.class, new BitmapSizeDecoder())
                .register(BitmapFactory.Options.class, Size.class, new OptionsSizeResourceTranscoder());
    }

    /**
     * First step of the Size chain for stream data: reads only the image header.
     */
    private static class InputStreamSizeDecoder implements ResourceDecoder<InputStream, BitmapFactory.Options> {

        private InputStreamSizeDecoder() {
        }

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) {
            return true;
        }

        @Nullable
        @Override
        public Resource<BitmapFactory.Options> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) {
            BitmapFactory.Options result = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream allocates no pixels and returns null,
            // filling only outWidth, outHeight and outMimeType; if decoding fails the dimensions
            // are left at -1.
            result.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(source, null, result);
            return new SimpleResource<>(result);
        }
    }

    /**
     * Same bounds-only decode as InputStreamSizeDecoder, but reads from a file path, for example
     * an image already in Glide's disk cache.
     */
    private static class BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {

        private BitmapSizeDecoder() {
        }

        @Override
        public boolean handles(@NonNull File source, @NonNull Options options) {
            return true;
        }

        @Nullable
        @Override
        public Resource<BitmapFactory.Options> decode(@NonNull File source, int width, int height, @NonNull Options options) {
            BitmapFactory.Options result = new BitmapFactory.Options();
            result.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getAbsolutePath(), result);
            return new SimpleResource<>(result);
        }
    }

    /**
     * Final step of the Size chain: copies the decoded bounds into a Size.
     */
    private static class OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, Size> {
        private OptionsSizeResourceTranscoder() {
        }

        @Nullable
        @Override
        public Resource<Size> transcode(@NonNull Resource<BitmapFactory.Options> toTranscode, @NonNull Options options) {
            BitmapFactory.Options bitmapOptions = toTranscode.get();
            // For a 4000x3000 JPEG this gives Size(4000, 3000); an undecodable source gives
            // Size(-1, -1) because the bounds decoders leave the fields at -1.
            Size size = new Size(bitmapOptions.outWidth, bitmapOptions.outHeight);
            return new SimpleResource<>(size);
        }
    }

    /**
     * Decodes GIF streams into a GifDrawable instead of Glide's own GIF support; it is prepended,
     * so it is asked first for InputStream to GifDrawable.
     */
    public static class InputStreamKoralGifDecoder implements ResourceDecoder<InputStream, GifDrawable> {
        private final List<ImageHeaderParser> parsers;
        private final ArrayPool arrayPool;

        public InputStreamKoralGifDecoder(List<ImageHeaderParser> parsers, ArrayPool arrayPool) {
            this.parsers = parsers;
            this.arrayPool = arrayPool;
        }

        @Override
        public boolean handles(@NonNull InputStream source, @NonNull Options options) throws IOException {
            // Declines when the request has disabled animation (for example through dontAnimate),
            // and otherwise accepts only data whose header the parsers identify as GIF.
            return !options.get(GifOptions.DISABLE_ANIMATION)
                    && ImageHeaderParserUtils.getType(parsers, source, arrayPool) == ImageHeaderParser.ImageType.GIF;
        }

        @Nullable
        @Override
        public Resource<GifDrawable> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {

            // The whole stream is buffered in memory before decoding, so a 5 MB GIF needs at least
            // 5 MB of heap here; width and height are ignored and the GIF is not downsampled.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int read;

            while ((read = source.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }

            GifDrawable gifDrawable = new GifDrawable(bos.toByteArray());
            return new KoralGifDrawableResource(gifDrawable);
        }
    }

    /**
     * Wraps a GifDrawable so Glide can size it for its caches, prepare it after decoding and free
     * it when evicted.
     */
    public static class KoralGifDrawableResource implements Initializable, Resource<GifDrawable> {
        public KoralGifDrawableResource(GifDrawable gifDrawable) {
            this.gifDrawable = gifDrawable;
        }

        private GifDrawable gifDrawable;

        @NonNull
        @Override
        public Class<GifDrawable> getResourceClass() {
            return GifDrawable.class;
        }

        @NonNull
        @Override
        public GifDrawable get() {
            return gifDrawable;
        }

        @Override
        public int getSize() {
            // Estimates memory as one frame's bytes times the frame count: a GIF whose frame takes
            // 40,000 bytes with 10 frames reports 400,000.
            return gifDrawable.getFrameByteCount() * gifDrawable.getNumberOfFrames();
        }

        @Override
        public void initialize() {
            // Glide calls initialize after decoding and before display, so the current frame's
            // bitmap is prepared for drawing ahead of the first draw.
            gifDrawable.getCurrentFrame().prepareToDraw();
        }

        @Override
        public void recycle() {
            // Stops the animation before freeing the drawable's native resources, so it is not
            // advanced after release.
            gifDrawable.stop();
            gifDrawable.recycle();
        }
    }

    @Override
    public final boolean isManifestParsingEnabled() {
        // Modules declared in AndroidManifest.xml are not parsed
        return false;
    }
}
