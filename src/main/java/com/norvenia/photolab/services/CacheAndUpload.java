/*
 * Copies images named by start intents into local cache files and then uploads each cached file,
 * keeping the results both in memory and in the "recent" table of RecentImageSource. Data flows
 * from onStartCommand to enqueueCache, then to cacheImage on a one-thread FIFO cache executor,
 * then to enqueueUpload and uploadToRemote on a one-thread upload executor. Failures are posted as
 * sticky UploaderError events that carry the session id. Bound clients reach the service through
 * UploaderBinder and call awaitAndGetResults or getCompleteCacheResults, which swap in fresh
 * executors and wait for the old ones to finish. Each task ends with a stop check that calls
 * stopSelf only when no client is bound and no other work is counted.
 */
package com.norvenia.photolab.services;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.webkit.URLUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.MimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import android.os.Binder;

public class CacheAndUpload extends BaseService {

    static final String TAG = Utils.getTag(CacheAndUpload.class);

    private static final String EXTRA_SESSION_ID = "session_id";

    /**
     * Subdirectory of the app cache dir that cacheImage writes into; the trailing separator keeps
     * the UUID file name inside the directory.
     */
    public static final String SOURCE_DIR = "source" + File.separatorChar;
    /**
     * Strategy passed to every GlideUtils.saveToFile call in cacheImage, set to RESOURCE by the
     * static block below.
     */
    public static final DiskCacheStrategy DISK_CACHE_STRATEGY;

    static {
        DiskCacheStrategy strategy = DiskCacheStrategy.RESOURCE;
        DISK_CACHE_STRATEGY = strategy;
    }

    /**
     * Source URI to remote URL string, read by cacheImage as a second download source when loading
     * the local source throws; the synchronized wrapper lets putRemoteUri and the cache worker use
     * it from different threads.
     */
    public static final Map<Uri, String> remoteUris = Collections.synchronizedMap(new HashMap<Uri, String>());

    public static void putRemoteUri(Uri source, String remote) {
        remoteUris.put(source, remote);
    }

    // Single-threaded executor; the non-queue variant runs the most recently added task first
    @SuppressWarnings("unchecked")
    public static ThreadPoolExecutor createExecutor(boolean queue) {
        // With one core thread, the thread is created on the first execute, so a getPoolSize above
        // zero means the executor has received work; the await methods test for this.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                queue ? new LinkedBlockingQueue<Runnable>() : new LinkedBlockingDeque<Runnable>() {
                    @Override
                    public final boolean offer(Runnable o) {
                        // ThreadPoolExecutor.execute hands tasks to offer(Runnable) while the
                        // thread is busy, so offerFirst puts the newest task at the head; with A
                        // running and then B and C queued, C runs before B.
                        return offerFirst(o);
                    }
                    @Override
                    public final boolean offer(Runnable o, long timeout, TimeUnit unit) throws InterruptedException {
                        return super.offerFirst(o, timeout, unit);
                    }
                    @Override
                    public final boolean add(Runnable runnable) {
                        return super.offerFirst(runnable);
                    }
                    @Override
                    public final void put(Runnable runnable) throws InterruptedException {
                        super.putFirst(runnable);
                    }
                });
    }

    /**
     * Builds, but does not start, an intent for one pair with cacheOnly false; the caller starts
     * it.
     */
    public static Intent createIntent(Context context, double sessionId, ImageUriPair input,
                                      AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage processingStage) {
        ArrayList<ImageUriPair> array = new ArrayList<>(1);
        array.add(input);
        return buildIntent(context, sessionId, array, false, analyticsInfo, processingStage);
    }

    /**
     * A single input goes under ImageUriPair.EXTRA and any other count goes under ARRAY_EXTRA;
     * onStartCommand checks EXTRA first, and an empty list enqueues nothing.
     */
    private static Intent buildIntent(Context context, double sessionId, ArrayList<ImageUriPair> inputs, boolean cacheOnly,
                                      AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage processingStage) {
        Intent intent = new Intent(context, CacheAndUpload.class);
        intent.putExtra(EXTRA_SESSION_ID, sessionId);
        intent.putExtra("cache_only", cacheOnly);

        if (inputs.size() == 1) {
            ImageUriPair input = inputs.get(0);
            intent.putExtra(ImageUriPair.EXTRA, input);
        } else {
            intent.putParcelableArrayListExtra(ImageUriPair.ARRAY_EXTRA, inputs);
        }
        intent.putExtra(AnalyticsInfo.EXTRA, analyticsInfo);
        // The cast selects the Parcelable overload of putExtra, matching the getParcelable read in
        // onStartCommand.
        intent.putExtra(AnalyticsEvent.ProcessingStage.EXTRA, (Parcelable) processingStage);

        return intent;
    }

    public static void start(Context context, double sessionId, ImageUriPair input, boolean cacheOnly,
                             AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage processingStage) {
        ArrayList<ImageUriPair> array = new ArrayList<>(1);
        array.add(input);
        startAll(context, sessionId, array, cacheOnly, analyticsInfo, processingStage);
    }

    /**
     * All public start paths end here, so every start intent carries the session id, the cacheOnly
     * flag and the analytics extras.
     */
    public static void startAll(Context context, double sessionId, ArrayList<ImageUriPair> inputs, boolean cacheOnly,
                             AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage processingStage) {
        Intent intent = buildIntent(context, sessionId, inputs, cacheOnly, analyticsInfo, processingStage);
        Utils.startServiceCompat(context, intent);
    }

    /**
     * Set by onBind and onRebind and cleared by onUnbind; while it is true no stop check calls
     * stopSelf, so a bound client can still collect results. It is volatile because worker threads
     * read it.
     */
    volatile boolean bound;
    private final CacheAndUpload.UploaderBinder binder = new CacheAndUpload.UploaderBinder(this);
    /**
     * Held in AtomicReferences so the await methods can swap in a fresh executor and drain the old
     * one while new tasks go to the replacement.
     */
    public final AtomicReference<ThreadPoolExecutor> cacheExecutor = new AtomicReference<>(createExecutor(true));
    final AtomicReference<ThreadPoolExecutor> uploadExecutor = new AtomicReference<>(createExecutor(false));
    /**
     * Maps source URI to remote result; upload tasks fill it and awaitAndGetResults returns it.
     * cachedImages below maps source URI to the local cache file.
     */
    final ConcurrentMap<Uri, SizedImageUri> uploadedImages = new ConcurrentHashMap<>();
    public final ConcurrentMap<Uri, SizedImageUri> cachedImages = new ConcurrentHashMap<>();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Bundle extras;
        double sessionId;
        AnalyticsInfo analyticsInfo;
        AnalyticsEvent.ProcessingStage stage;
        if (intent == null || (extras = intent.getExtras()) == null
                || !extras.containsKey(EXTRA_SESSION_ID)) {
            Log.e(TAG, "Invalid input data: " + intent);
            stopIfUnbound();
            return START_REDELIVER_INTENT;
        }

        // The -1 default is never used because the key was checked above.
        sessionId = extras.getDouble(EXTRA_SESSION_ID, -1);
        boolean needStopService = false;
        boolean cacheOnly = extras.getBoolean("cache_only", false);
        analyticsInfo = AnalyticsInfo.from(extras.getParcelable(AnalyticsInfo.EXTRA));

        stage = extras.getParcelable(AnalyticsEvent.ProcessingStage.EXTRA);

        if (extras.containsKey(ImageUriPair.EXTRA)) {
            // enqueueCache returns false only for a null pair, so only that case asks for the stop
            // check below.
            needStopService = !enqueueCache(sessionId, extras.<ImageUriPair>getParcelable(ImageUriPair.EXTRA), cacheOnly,
                    analyticsInfo, stage);
        } else {
            ArrayList<ImageUriPair> inputs = extras.getParcelableArrayList(ImageUriPair.ARRAY_EXTRA);
            if (!Utils.isEmpty(inputs)) {
                for (ImageUriPair input : inputs) {
                    // The |= keeps the flag set once any null pair in the list has been seen; a
                    // null or empty list leaves it false.
                    needStopService |= !enqueueCache(sessionId, input, cacheOnly, analyticsInfo, stage);
                }
            }
        }

        if (needStopService) {
            // stopIfUnbound allows no busy work, so the service keeps running while other pairs of
            // this intent are still queued.
            stopIfUnbound();
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * Reuses a valid existing cache file or queues a copy, then queues the upload unless cacheOnly
     * is set. It returns true for any non-null pair, even when queueing failed and the error was
     * reported.
     */
    public final boolean enqueueCache(final double sessionId, final ImageUriPair pair, final boolean cacheOnly,
                                      final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage stage) {
        if (pair == null) {
            return false;
        }

        try {
            // A given cache URI is kept only if it names a regular file whose header decodes to
            // positive width and height; inJustDecodeBounds reads the bounds without allocating
            // pixels.
            if (!Utils.isEmptyUri(pair.cache)) {
                File cacheFile = new File(pair.cache.getPath());
                if (!cacheFile.isFile()) {
                    pair.cache = null;
                } else {
                    String cacheImage = cacheFile.getAbsolutePath();
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(cacheImage, options);
                        if (options.outWidth <= 0 || options.outHeight <= 0) {
                            pair.cache = null;
                        }
                    } catch (Throwable cacheTh) {
                        pair.cache = null;
                        AnalyticsUtils.log(cacheImage);
                        AnalyticsUtils.logException(cacheTh, CacheAndUpload.this);
                    }
                }
            }

            if (!Utils.isEmptyUri(pair.cache)) {
                // The size is left null because only the bounds check ran and no Size was built.
                cachedImages.put(pair.source.uri, new SizedImageUri(pair.cache, (Size) null));
                if (!cacheOnly) {
                    // Here the upload is queued from the caller's thread; a newly copied file is
                    // queued from the cache worker instead.
                    enqueueUpload(sessionId, pair.source.uri, pair.cache, analyticsInfo, stage);
                } else {
                    // nothing to copy: the idle check runs on the cache executor, behind tasks queued before it
                    cacheExecutor.get().execute(new Runnable() {
                        public void run() {
                            stopIfLastTask();
                        }
                    });
                }
                return true;
            }

            Log.i(TAG, "cache task pushed " + pair.source.uri.toString());
            // Runs on the FIFO cache executor, so copies are made one at a time in the order they
            // arrive.
            cacheExecutor.get().execute(new Runnable() {
                public void run() {
                    SizedImageUri cacheSize = null;
                    try {
                        cacheSize = cacheImage(pair);

                        cachedImages.put(pair.source.uri, cacheSize);

                        if (!cacheOnly) {
                            enqueueUpload(sessionId, pair.source.uri, cacheSize.uri, analyticsInfo, stage);
                        } else {
                            // In cacheOnly mode the task ends here; stopIfLastTask counts this
                            // running task, so it allows one.
                            stopIfLastTask();
                        }
                    } catch (Throwable th) {
                        Log.e(TAG, "source=" + pair.source.uri, th);
                        // A null cacheSize means cacheImage failed, so the Cache stage is logged;
                        // otherwise the failure came after the copy and the caller's stage is
                        // logged.
                        AnalyticsUtils.log((cacheSize == null ? AnalyticsEvent.ProcessingStage.Cache : stage) + ", " + analyticsInfo);
                        reportError(sessionId, th);
                        stopIfLastTask();
                    }
                }
            });
        } catch (Throwable t) {
            // Failures raised before any task of this call was queued are reported, and the stop
            // check allows zero because none of this call's tasks is running.
            Log.e(TAG, "source=" + pair.source.uri, t);
            reportError(sessionId, t);
            stopIfUnbound();
        }

        return true;
    }

    /**
     * Returns the image already recorded by RecentImageSource when there is one; otherwise it
     * copies the source through Glide into a new file and writes the row. It runs on the cache
     * worker, and the blocking Glide calls explain the declared exceptions.
     */
    private SizedImageUri cacheImage(ImageUriPair pair) throws IOException, InterruptedException, ExecutionException {
        Context context = this;
        RecentImageSource source = RecentImageSource.getInstance(context);
        SizedImageUri cacheSize = source.getRecentImage(pair.source.uri);
        if (cacheSize == null || Utils.isEmptyUri(cacheSize.uri)) {
            final Uri uri = pair.source.uri;

            Uri remoteUri = null;
            // remoteUri is set only for sources that Utils.supportsRemoteFallback accepts;
            // otherwise it stays null and a local failure is rethrown below.
            if (Utils.supportsRemoteFallback(uri)) {
                String remoteUriStr = remoteUris.get(uri);
                remoteUri = Utils.parseUri(remoteUriStr);
            }

            // A source whose MIME extension is png stays PNG and keeps its alpha; any other or
            // unknown type, such as webp, is written as JPEG with a .jpeg name.
            final Bitmap.CompressFormat format = "png".equals(MimeUtils.getMimeExtension(getContentResolver(), uri)) ?
                    Bitmap.CompressFormat.PNG :
                    Bitmap.CompressFormat.JPEG;

            // The result is <cacheDir>/source/<uuid>.png or .jpeg; the random UUID means caching
            // the same source twice never overwrites an earlier file.
            String path = Utils.getCacheDirPath(context) + File.separator + SOURCE_DIR
                    + UUID.randomUUID() + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpeg");
            final File cache = new File(path);
            final File parent = cache.getParentFile();
            if (!parent.isDirectory()) {
                // Failing to create the directory throws, and the task's catch reports it through
                // reportError.
                if (!parent.mkdirs()) throw new IOException("Parent directory hasn't been created");
            }

            Size size;
            try {
                // If the local load throws and a remote URI exists, the same target file is
                // written from the remote; if that also fails, its exception propagates.
                size = GlideUtils.saveToFile(context, uri, cache, DISK_CACHE_STRATEGY, format);
            } catch (Throwable ioException) {
                if (Utils.isEmptyUri(remoteUri)) {
                    throw ioException;
                }

                size = GlideUtils.saveToFile(context, remoteUri, cache, DISK_CACHE_STRATEGY, format);
            }

            final Uri cacheUri = Uri.fromFile(cache);
            cacheSize = new SizedImageUri(cacheUri, size);

            Uri originalUri = pair.source.uri;
            // The capacity of 6 matches the six columns set below, and _id is the source URI
            // string.
            ContentValues values = new ContentValues(6);
            values.put("_id", originalUri.toString());
            values.put("date", DbHelper.nowUtcString());
            values.put("file", cacheSize.uri.toString());
            values.put("is_hidden", 0);
            // The dimensions are stored as null when Glide returned no size.
            values.put("original_width", cacheSize.size == null ? null : cacheSize.size.width);
            values.put("original_height", cacheSize.size == null ? null : cacheSize.size.height);

            SQLiteDatabase db = source.dbImpl.getWritableDatabase();
            long id;
            // Insert-or-update under the source's lock. CONFLICT_IGNORE gives -1 when a row for this
            // source exists. The update then rewrites only these columns and leaves the upload
            // columns alone.
            synchronized (source) {
                id = db.insertWithOnConflict("recent", null, values,
                    SQLiteDatabase.CONFLICT_IGNORE);

                if (-1L == id) {
                    values.remove("_id");
                    int affected = db.update("recent", values,
                            "_id=?", new String[]{originalUri.toString()});
                    if (1 != affected) {
                        new StringBuilder("putFile(")
                                .append(originalUri)
                                .append(") update failed");
                    } else {
                        // Observers of RECENT_URI are notified only after a row was really
                        // inserted or updated.
                        source.context.getContentResolver().notifyChange(RecentImageSource.RECENT_URI, null);
                    }
                } else {
                    source.context.getContentResolver().notifyChange(RecentImageSource.RECENT_URI, null);
                }
            }
        }

        // A record found by getRecentImage is returned unchanged and no database write is made.
        return cacheSize;
    }

    private void enqueueUpload(final double sessionId, final Uri sourceUri, final Uri cacheUri,
                               final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage stage) {
        Log.i(TAG, "upload task pushed " + sourceUri.toString());

        // Only the execute call runs under the class monitor; the task body runs later on the
        // upload thread, outside it.
        synchronized (CacheAndUpload.class) {
            uploadExecutor.get().execute(new Runnable() {
                public void run() {
                    AnalyticsEvent.ProcessingStage currentStage = stage;
                    SizedImageUri remoteUri = null;
                    try {
                        // Makes up to three attempts; between them it logs, sleeps one second and
                        // moves the stage on, so Upload_1 failing twice is tried as Upload_1,
                        // Upload_2 and then Upload_3. Other stages stay as they are.
                        for (int retry = 0; retry <= 2; retry++) {
                            try {
                                remoteUri = uploadToRemote(CacheAndUpload.this, sourceUri, cacheUri, analyticsInfo, currentStage);
                                break;
                            } catch (Throwable th) {
                                if (retry >= 2) {
                                    // The third failure leaves the loop and reaches the outer
                                    // catch, which reports it.
                                    throw th;
                                }
                                th.printStackTrace();
                                AnalyticsUtils.logException(th, CacheAndUpload.this);
                                try {
                                    Thread.sleep(1_000);
                                } catch (Throwable ignore) {
                                }

                                switch (currentStage) {
                                    case Upload_1:
                                        currentStage = AnalyticsEvent.ProcessingStage.Upload_2;
                                        break;
                                    case Upload_2:
                                        currentStage = AnalyticsEvent.ProcessingStage.Upload_3;
                                        break;
                                    case UploadBg_1:
                                        currentStage = AnalyticsEvent.ProcessingStage.UploadBg_2;
                                        break;
                                    case UploadBg_2:
                                        currentStage = AnalyticsEvent.ProcessingStage.UploadBg_3;
                                        break;
                                }
                            }
                        }
                        // The loop exits normally only after a successful attempt, so remoteUri
                        // holds that attempt's result.
                        uploadedImages.put(sourceUri, remoteUri);
                    } catch (Throwable th) {
                        Log.e(TAG, "source=" + sourceUri, th);
                        // The stage passed in is logged, not the stage advanced by the retries.
                        AnalyticsUtils.log(stage + ", " + analyticsInfo);
                        reportError(sessionId, th);
                    } finally {
                        // The stop check runs after success and after failure, counting this task
                        // as the one allowed.
                        stopIfLastTask();
                    }
                }
            });
        }
    }

    /**
     * Static so it can run outside the service. It returns an upload already recorded for the
     * source; otherwise it posts the cache file as a multipart form, expects a URL as the response
     * body, measures the cached image and writes the upload columns. Any throwable is rethrown
     * unchecked.
     */
    public static SizedImageUri uploadToRemote(Context context, Uri sourceUri, Uri cacheUri,  AnalyticsInfo analyticsInfo,
                                               AnalyticsEvent.ProcessingStage stage) {
        Response response = null;
        int statusCode = 0;
        String body = null;

        RecentImageSource source = null;
        try {
            // With an empty sourceUri, source stays null, so the stored-upload lookup, the row
            // write and the imageUploaded event are all skipped.
            if (!Utils.isEmptyUri(sourceUri)) {
                source = RecentImageSource.getInstance(context);
                SizedImageUri remote = source.getUploadedImage(sourceUri);
                if (remote != null && !Utils.isEmptyUri(remote.uri)) {
                    // This early return happens before the inner try, so no imageUploaded event is
                    // sent for it.
                    return remote;
                }
            }

            final File cache = new File(cacheUri.getPath());

            try {
                String url = Utils.prepareUrl(context, "https://media.example/upload.php");

                // The form carries no_resize=1 and the file as part image, named cache.jpeg with
                // IMAGE_MEDIA_TYPE.
                RequestBody reqBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addPart(MultipartBody.Part.createFormData("no_resize", "1"))
                        .addPart(MultipartBody.Part.createFormData("image", "cache.jpeg",
                                RequestBody.create(OkHttpUtils.IMAGE_MEDIA_TYPE, cache)))
                        .build();
                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", reqBody)
                        .build();
                // newBuilder keeps the shared client's other settings, but its application
                // interceptors are replaced by the user-agent interceptor alone.
                OkHttpClient.Builder clientBuilder = OkHttpUtils.getClient().newBuilder();
                clientBuilder.interceptors().clear();
                clientBuilder.addInterceptor(OkHttpUtils.UserAgentInterceptor.getInstance());
                OkHttpClient client = clientBuilder.build();
                response = client.newCall(request).execute();
                statusCode = response.code();
                // The body is read before the status check, so an error body reaches both
                // HttpException and the imageUploaded event.
                ResponseBody body1 = response.body();
                if (body1 != null) {
                    body = body1.string();
                }
                if (!response.isSuccessful()) {
                    if (analyticsInfo != null) {
                        analyticsInfo.onError(context, stage, statusCode, response.message());
                    }
                    throw new HttpException(statusCode, body);
                }

                // A body that is not a valid URL, or that parses to an empty URI, throws
                // IllegalStateException, and the retry loop counts that as a failed attempt.
                if (!URLUtil.isValidUrl(body)) {
                    throw new IllegalStateException("Invalid image remote URI");
                }

                Uri remoteUri = Utils.parseUri(body);
                if (Utils.isEmptyUri(remoteUri)) {
                    throw new IllegalStateException("Invalid image remote URI");
                }

                Size size = null;
                try {
                    // Measures the local cache file at SIZE_ORIGINAL so it is not downsampled; if
                    // this fails it is logged, size stays null and the upload still succeeds.
                    FutureTarget<Size> target = GlideUtils.asSize(context)
                            .load(cacheUri)
                            .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    size = target.get();
                } catch (Throwable th) {
                    th.printStackTrace();
                    AnalyticsUtils.logException(th, context);
                }

                if (source != null) {
                    ContentValues values = new ContentValues(6);
                    values.put("uri", remoteUri.toString());
                    values.put("upload_date", DbHelper.nowUtcString());
                    values.put("upload_width", size == null ? null : size.width);
                    values.put("upload_height", size == null ? null : size.height);

                    SQLiteDatabase db = source.dbImpl.getWritableDatabase();
                    // Fills the upload columns of the existing row; if no single row matched, a
                    // new row with is_hidden 1 is inserted, replacing any conflicting one.
                    int affected = db.update("recent", values,
                            "_id=?", new String[]{sourceUri.toString()});
                    if (1 != affected) {
                        values.put("_id", sourceUri.toString());
                        values.put("is_hidden", 1);

                        long id = db.insertWithOnConflict("recent", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);

                        if (-1L == id) {
                            new StringBuilder("putRemote(")
                                    .append(sourceUri)
                                    .append(") insert failed");
                        }
                    }
                }

                return new SizedImageUri(remoteUri, size);
            } finally {
                // Runs after success or a throw; statusCode stays 0 and body null when no response
                // arrived.
                Utils.closeSilently(response);
                if (!Utils.isEmptyUri(sourceUri)) {
                    AnalyticsEvent.imageUploaded(context, statusCode, body, Utils.describeUri(sourceUri));
                }
            }
        } catch (Throwable th) {
            // T is inferred as RuntimeException, so the original throwable propagates unchanged
            // without being declared; the throw statement only satisfies the compiler.
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so no ClassCastException occurs and the throwable keeps
        // its real type.
        throw (T) thrown;
    }

    /**
     * When the device is offline, the error sent to subscribers becomes an IOException carrying
     * the no_connection string; postSticky keeps it for subscribers that register later.
     */
    private void reportError(double sessionId, final Throwable th) {
        AnalyticsUtils.logException(th, CacheAndUpload.this);
        Throwable notifyTh = th;
        if (!Utils.isOnline(this)) {
            notifyTh = new IOException(getString(R.string.no_connection));
        }
        EventBus.getDefault().postSticky(new UploaderError(sessionId, notifyTh));
    }

    @Override
    public IBinder onBind(Intent intent) {
        bound = true;
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bound = false;
        // Returning true makes the system call onRebind, which sets bound again, on a later bind.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        bound = true;
    }

    /**
     * Waits for the cache executor first, because its tasks queue uploads; those land in the old
     * upload executor, which is swapped and awaited only afterwards. The time spent waiting is
     * taken out of the budget, so 10000 ms with 3000 ms spent leaves 7000. On a timeout it
     * interrupts the workers with shutdownNow, runs the idle stop and returns null.
     */
    public final Map<Uri, SizedImageUri> awaitAndGetResults(long timeoutMs) throws InterruptedException {
        if (cacheExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor executor = cacheExecutor.getAndSet(createExecutor(true));
            executor.shutdown();
            final long beforeExecution = System.currentTimeMillis();
            if (executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                timeoutMs = timeoutMs - Math.min(timeoutMs, (System.currentTimeMillis() - beforeExecution));
            } else {
                executor.shutdownNow();
                stopServiceIfIdle();
                return null;
            }
        }

        if (uploadExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor executor = uploadExecutor.getAndSet(createExecutor(false));
            executor.shutdown();
            if (!executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                stopServiceIfIdle();
                return null;
            }
        }

        stopServiceIfIdle();
        // A read-only live view, so later uploads still show through it.
        return Collections.unmodifiableMap(uploadedImages);
    }

    /**
     * Like awaitAndGetResults, but waits for the cache work only and returns a read-only view of
     * cachedImages; null on timeout. Uploads keep running.
     */
    public final Map<Uri, SizedImageUri> getCompleteCacheResults(long timeoutMs) throws InterruptedException {
        // An executor that never received work is skipped, so the wait returns at once when
        // nothing was cached.
        if (cacheExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor executor = cacheExecutor.getAndSet(createExecutor(true));
            executor.shutdown();
            if (!executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                stopServiceIfIdle();
                return null;
            }
        }
        return Collections.unmodifiableMap(cachedImages);
    }

    /**
     * Requires no running or queued task at all. The end-of-task checks allow 1 because the
     * calling task still counts.
     */
    private void stopIfUnbound() {
        if (!bound && busyCount() <= 0) {
            stopSelf();
        }
    }

    /**
     * For a task about to end: the running task itself still counts as active, so 1 is allowed.
     */
    private void stopIfLastTask() {
        if (!bound && busyCount() <= 1) {
            stopSelf();
        }
    }

    /**
     * Sums running and queued tasks of the current executors only; executors already swapped out
     * and being drained are not counted.
     */
    private int busyCount() {
        ThreadPoolExecutor cache = cacheExecutor.get();
        ThreadPoolExecutor upload = uploadExecutor.get();
        return cache.getActiveCount() + cache.getQueue().size()
                + upload.getActiveCount() + upload.getQueue().size();
    }

    /**
     * Checks thread counts instead of task counts and ignores bound; executors freshly swapped in
     * have no threads until their first execute, so after an await the service stops unless new
     * work has arrived.
     */
    public final void stopServiceIfIdle() {
        if (cacheExecutor.get().getPoolSize() + uploadExecutor.get().getPoolSize() <= 0) {
            stopSelf();
        }
    }

    /**
     * Hands in-process clients a direct reference to the service, so they can call the await
     * methods on it.
     */
    public static class UploaderBinder extends Binder {
        public final CacheAndUpload service;

        public UploaderBinder(CacheAndUpload service) {
            super();
            this.service = service;
        }
    }
}
