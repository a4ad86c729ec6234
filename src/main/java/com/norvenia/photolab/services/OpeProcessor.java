/*
 * Runs image-processing jobs as a foreground Android service: the static start helpers pack a
 * template, per-photo crop/rotate models and analytics data into an Intent, and onStartCommand
 * turns each accepted Intent into a notification plus a ProcessRunnable on a new worker thread.
 * The worker calls prepareModels to get a remote URL for every photo, waiting on the bound
 * CacheAndUpload service and re-checking URLs. It fills in missing crop rectangles, then branches
 * on the action code into similar search, sticker processing, keyboard hooks or processImages.
 * Progress, results and errors reach the UI as sticky EventBus events. mSessionId and workerThread
 * are shared between the main thread and workers, and they decide which worker is current and when
 * the service stops.
 */
package com.norvenia.photolab.services;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.RequestBuilder;
import com.norvenia.aiportraits.R;
import com.norvenia.kbd.activities.KbdResultActivity;
import com.norvenia.kbd.services.processing.KbdProcessorUtils;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photo.opeapi.exceptions.ImageUrlNotFound;
import com.norvenia.photo.opeapi.exceptions.NoFace;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.SimilarResultActivity;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.exceptions.ErrorServerResponse;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.exceptions.IllegalServerAnswer;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.exceptions.UnauthorizedResponse;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.RepeatModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.services.processing.ProcessorState;
import com.norvenia.photolab.services.processing.ProcessorUtils;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.SupportArrays;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.wastickers.WAProcessorUtils;
import com.norvenia.photolab.wastickers.fragments.WAStickersProcessingFragment;
import com.norvenia.stickers.models.Size;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class OpeProcessor extends BaseService {

    public static final String TAG = Utils.getTag(OpeProcessor.class);

    /**
     * Total budget for waiting on the uploader inside one prepareModels call. Each
     * awaitAndGetResults wait except the last subtracts the time it took from this budget.
     */
    private static final long UPLOAD_WAIT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Floor for the shrinking wait budget, so a later wait still gets one second even after
     * earlier waits used up the five minutes.
     */
    private static final long MIN_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Static lock guarding the lazy creation of recentImageSource in getRecentImageSource. Because
     * it is static, it is shared by every instance of this service.
     */
    private static final Object CACHE_LOCK = new Object();

    /**
     * Worker running the current ProcessRunnable. It is replaced on each accepted request.
     * onStartCommand reads it first so that it can interrupt the previous worker, and onDestroy
     * interrupts it.
     */
    public Thread workerThread;

    /**
     * Filled by a worker thread from uploaderConnector.awaitUploader(). It is volatile so that
     * later workers see the value. While it is null, onStartCommand binds to the uploader service
     * again.
     */
    private volatile CacheAndUpload uploader;

    /**
     * Lazily created RecentImageSource. It is volatile so the unlocked fast path in
     * getRecentImageSource reads a fully published value.
     */
    private volatile RecentImageSource recentImageSource;

    /**
     * Session of the most recently accepted request, -1 before the first one. It is written on the
     * main thread. Workers compare it against their own session to decide whether they may stop
     * the service, and interrupt requests are honored only for this session.
     */
    double mSessionId = -1;

    /**
     * The same connector object is passed to bindService and unbindService, which Android requires
     * in order to match the binding.
     */
    private final UploaderServiceConnector uploaderConnector = new UploaderServiceConnector();

    /**
     * Action 0, standard processing. It has no original model and a face status of 0, and the
     * version comes from the template itself. Only action 0 records a start time and logs a
     * processing-start event inside launch.
     */
    public static void start(Context context, double sessionId, TemplateModel model, Parcelable[] models) {
        launch(context, 0,
                sessionId, model, null/*original model*/, models,
                AnalyticsEvent.ProcessingType.getProcessingType(context, model), 0, model.version, null);
    }

    /**
     * Action 2: the worker runs a similar-image search on the first photo instead of template
     * processing.
     */
    public static void startSimilar(Context context, double sessionId, TemplateModel model, Parcelable[] models) {
        launch(context, 2,
                sessionId, model, null/*original model*/, models,
                AnalyticsEvent.ProcessingType.getProcessingType(context, model), 0, model.version, null);
    }

    /**
     * Action 6 passes the same template as both model and original model. The worker hands the
     * models and customArgs to WAProcessorUtils.processWAStickers.
     */
    public static void startWAStickers(Context context, double sessionId, TemplateModel one,
                                       Parcelable[] models, Bundle customArgs) {
        launch(context, 6,
                sessionId, one, one, models,
                AnalyticsEvent.ProcessingType.WAStickerTab, 0, one.version, customArgs);
    }


    /**
     * Re-processes an earlier result. The crop models are chosen in this order: the explicit
     * cropNRotateModels; then the constructor's original models when the result's source is local
     * and the model is a ConstructorModel; otherwise one full-frame model built from the result.
     */
    public static void startPostprocessing(Context context, double sessionId,
                                           TemplateModel src,
                                           TemplateModel model, ProcessingResultEvent result,
                                           boolean isConstructorResult,
                                           CropNRotateModel[] cropNRotateModels) {
        CropNRotateModel[] models;
        if (cropNRotateModels  != null) {
            models = cropNRotateModels;
        } else {
            if (Utils.isLocalUri(result.sourceUri) && model instanceof ConstructorModel) {
                CropNRotateModel[] origModels = ((ConstructorModel) model).getOriginalModels();
                models = SupportArrays.copyOf(origModels, origModels.length, CropNRotateModel[].class);
            } else {
                // Normalized rectangle 0,0 to 1,1, meaning the whole image with no crop.
                CropNRotateBase layoutRect = new CropNRotateBase();
                layoutRect.cropRect = new RectF(0f, 0f, 1f, 1f);
                models = new CropNRotateModel[1];
                // ImageUriPair takes its arguments as source, cache and remote, as seen in
                // buildProcessModels. So the result's source URI fills both the source and remote
                // slots and resultUri goes into the cache slot. The two booleans are isResult and
                // isFixed, in that order.
                models[0] = new CropNRotateModel(new ImageUriPair(result.sourceUri, result.resultUri, result.sourceUri),
                        layoutRect, true, true);
            }
        }

        // Minimum version over the source template and every step of the result. For example, a
        // source at version 3 with steps at versions 2 and 4 gives 2. The worker reads it back as
        // "lowest_version".
        int lowestVersion = src.version;
        for (TemplateModel tag : result.steps) {
            lowestVersion = Math.min(lowestVersion, tag.version);
        }
        // Constructor results use action 3, others action 1. The face status is encoded as 1 when
        // the earlier result had a nonzero faceStatus and 2 when it was zero, leaving 0 for fresh
        // processing started through start.
        launch(context, isConstructorResult ? 3 : 1,
                sessionId, src, model, models,
                isConstructorResult ? AnalyticsEvent.ProcessingType.Constructor
                        : AnalyticsEvent.ProcessingType.getPostprocessingType(src),
                result.faceStatus != 0 ? 1 : 2, lowestVersion, null);
    }

    /**
     * Packs every argument into Intent extras that onStartCommand and ProcessRunnable read back
     * under the same keys. models must be non-null because models.length is read for the analytics
     * info.
     */
    private static void launch(Context context, int action,
                               double sessionId,
                               TemplateModel model,
                               TemplateModel originalModel,
                               Parcelable[] models,
                               AnalyticsEvent.ProcessingType type,
                               int face_status,
                               int version, Bundle customArgs) {
        Intent intent = new Intent(context, OpeProcessor.class);
        intent.putExtra("service_action", action);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, model);
        intent.putExtra("original_template_model", originalModel);
        intent.putExtra(CropNRotateModel.TAG, models);
        intent.putExtra(AnalyticsInfo.EXTRA, AnalyticsInfo.create(model, type, models.length));
        intent.putExtra("original_face_status", face_status);
        intent.putExtra("lowest_version", version);
        intent.putExtra("custom_args", customArgs);

        // Only action 0 gets a "start_time". It is stored only when Utils.ensureUnlocked returns
        // true. It uses the uptimeMillis clock that waitAndPost compares against; without it, the
        // worker reads -1 and posts results without delay.
        if (action == 0) {
            if (Utils.ensureUnlocked(context)) {
                intent.putExtra("start_time", SystemClock.uptimeMillis());
            }

            // The interstitial id is passed as the test group to the start event. Composition
            // templates log their analytic id and no-ad position, and the others log legacyId.
            Integer testGroupNumber = AdHelper.getPreloadManager(context).getInterstitialId();
            if (model instanceof CompositionModel) {
                AnalyticsEvent.processingStart(context, model.getAnalyticId(),
                        ((CompositionModel) model).noAdPosition, testGroupNumber);
            } else {
                AnalyticsEvent.processingStart(context, model.legacyId, testGroupNumber);
            }
        }

        CompatibilityHelper.startServiceCompat(context, intent);
    }

    public static void stop(Context context, double sessionId) {
        BaseService.startSessionService(context, sessionId, OpeProcessor.class);
    }

    /**
     * Always returns START_REDELIVER_INTENT. Every Intent that carries "session_id" ends by
     * interrupting the worker that was running before this call, unless it is an interrupt request
     * for another session.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            Bundle extras = intent.getExtras();

            if (extras != null &&
                    extras.containsKey("session_id")) {
                // Snapshot taken before workerThread is reassigned below, so the interrupt at the
                // end hits the previous worker rather than the new one.
                Thread thread = workerThread;

                int action = extras.getInt("service_action");
                double sessionId = extras.getDouble("session_id");
                // Interrupt request. If it names another session, it returns at once and leaves
                // the current worker untouched. If it names the current session, it stops this
                // start id and then falls through to interrupt the running worker.
                if (action == 2147483646) {
                    if (mSessionId != sessionId) {
                        return START_REDELIVER_INTENT;
                    }
                    Log.i(TAG, "Interrupt current processing with sessionId: " + sessionId);
                    stopSelf(startId);
                } else if (action >= 0 && action <= 6) {
                    try {
                        Intent notificationIntent;
                        switch (action) {
                            case 0:
                                notificationIntent = ResultActivity.createIntent(this);
                                break;
                            case 1:
                                notificationIntent = PostprocessingActivity.createIntent(this);
                                break;
                            case 2:
                                notificationIntent = SimilarResultActivity.createIntent(this);
                                break;
                            case 3:
                                notificationIntent = ConstructorActivity.getStartIntent(this);
                                break;
                            case 4:
                                notificationIntent = KbdResultActivity.createIntent();
                                break;
                            case 5:
                                notificationIntent = KbdResultActivity.createIntent();
                                break;
                            case 6:
                                notificationIntent = WAStickersProcessingFragment.createMainActivityIntent(this);
                                break;
                            default:
                                throw new IllegalArgumentException("Invalid action type!");
                        }
                        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target
                        // activity instead of stacking a new one. NEW_TASK is needed because the
                        // intent is launched from a service context.
                        notificationIntent.setFlags(
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Marks the launch so the opened screen can tell it came from the
                        // processing notification.
                        notificationIntent.putExtra("from_foreground_notification", true);
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

                        String title = getString(R.string.processing_notification_title);
                        NotificationCompat.Builder builder = NotificationUtils.createProcessingNotification(this);
                        builder.setContentIntent(contentIntent);
                        // Indeterminate progress bar (max 0, indeterminate true), progress
                        // category and priority 2. Ongoing keeps the notification from being
                        // swiped away while processing runs.
                        NotificationCompat.Builder progressBuilder = builder.setTicker(title).setContentTitle(title)
                                .setSmallIcon(R.drawable.ic_notification_processing).setWhen(System.currentTimeMillis()).setProgress(0, 0, true);
                        progressBuilder.setCategory("progress");
                        progressBuilder.setPriority(2);
                        NotificationCompat.Builder foregroundBuilder = progressBuilder.setAutoCancel(true);
                        foregroundBuilder.setOngoing(true);

                        // Every accepted request uses the same notification id, so a new request
                        // updates the existing foreground notification rather than adding a second
                        // one.
                        startForeground(1929287728, foregroundBuilder.build());

                        // Binds only while no uploader has been obtained yet. onServiceConnected
                        // delivers the binder later on the main thread, and the worker blocks in
                        // awaitUploader until then. A failed bind throws into the catch, which
                        // stops this start id.
                        if (uploader == null) {
                            Log.i(TAG, "Bind to uploader service");
                            //noinspection ConstantConditions
                            if (!getApplicationContext().bindService(new Intent(this, CacheAndUpload.class),
                                    uploaderConnector, Context.BIND_AUTO_CREATE)) {
                                Log.e(TAG, "Can't bind to uploader service with BIND_AUTO_CREATE flag");

                                String error = getString(R.string.error_can_not_process_now);

                                throw new IllegalStateException(error);
                            }
                        }
                        // Set before the worker starts, so the worker's finally block compares its
                        // own session against this value.
                        mSessionId = sessionId;

                        Log.i(TAG, "Start processing with sessionId:" + sessionId);
                        // Sticky, so a screen that subscribes after this point still receives the
                        // PREPARING state.
                        EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING));

                        Runnable runnable = new ProcessRunnable(extras, startId);
                        workerThread = new Thread(runnable);
                        workerThread.start();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, this);
                        stopSelf(startId);
                    }
                }

                // The old worker notices this flag at its isInterrupted checkpoints, or through
                // InterruptedException from a sleep or wait, and exits without stopping the
                // service because mSessionId has already moved on.
                if (thread != null && thread.isAlive()) {
                    try {
                        thread.interrupt();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                }
                return START_REDELIVER_INTENT;
            }
        }
        // Reached for a null Intent or one without "session_id". The service stops only if no
        // worker is alive, so a running job is not cut short by a malformed start.
        Log.e(TAG, "Invalid input data: " + intent);
        if ((workerThread == null) || (workerThread.getState() == Thread.State.TERMINATED)) {
            stopSelf(startId);
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Interrupts a still-running worker and drops the reference. unbindService throws
     * IllegalArgumentException when the connector was never bound, for example when bindService
     * failed, which is why the call is wrapped in a catch.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() with SessionId:" + mSessionId);
        stopForeground(true);

        if (workerThread != null) {
            if (workerThread.getState() != Thread.State.TERMINATED) {
                workerThread.interrupt();
            }
            workerThread = null;
        }

        try {
            //noinspection ConstantConditions
            getApplicationContext().unbindService(uploaderConnector);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Returns one ImageProcessModel per photo with a remote URL, or null or empty. First it tries
     * known data. If any photo lacks a remote URL, it waits for the uploader and rebuilds. If
     * photos are still missing, it enqueues uploads, waits again and throws
     * NoPhotoUploadedException if that fails too. Finally it verifies the URLs through
     * checkRemoteImages and, if any failed, waits once more and rebuilds. Interrupts return null
     * with the flag kept set, so run exits at its next check.
     */
    private ImageProcessModel[] prepareModels(final double sessionId,
                                              TemplateModel tag, CropNRotateModel[] templateImages,
                                              AnalyticsInfo analyticsInfo,
                                              int action)
            throws InterruptedException, NoPhotoUploadedException {

        long millis = UPLOAD_WAIT_MILLIS;
        boolean cached = false;

        // First pass without an upload map relies on RecentImageSource records and on remote URIs
        // already stored in the models.
        ImageProcessModel[] models = buildProcessModels(tag, templateImages, null);
        if (Utils.isEmpty(models)) {
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            Log.v(TAG, "Ok, we have no all images uploaded, let's ask uploader");
            // Records that UPLOADING was already posted, so the re-check branch below does not
            // post it a second time.
            cached = true;
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING));

            if (uploader == null) {
                uploader = uploaderConnector.awaitUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
            }

            long t0 = System.currentTimeMillis();
            // The result map is keyed by source URI, as buildProcessModels looks it up. A null map
            // means the wait was interrupted and is turned into an error for the user.
            Map<Uri, SizedImageUri> cache = uploader.awaitAndGetResults(millis);
            if (cache == null) {
                Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");

                String error = getString(R.string.error_can_not_process_now);

                throw new IllegalStateException(error);
            }
            // Deducts the time just spent from the budget. For example, 300000 ms minus a 120000
            // ms wait leaves 180000. If the wait took longer than the budget, the floor of 1000 ms
            // applies.
            millis = Math.max(MIN_WAIT_MILLIS, millis + t0 - System.currentTimeMillis());

            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            models = buildProcessModels(tag, templateImages, cache);
            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            if (Utils.isEmpty(models)) {
                if (uploader == null) {
                    uploader = uploaderConnector.awaitUploader();
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return null;
                    }
                }

                // Enqueues only photos with no remote URI or with a local one. Photos that already
                // point to a server URL are left alone.
                for (CropNRotateModel model : templateImages) {
                    if (model.uriPair.remote == null
                            || Utils.isLocalUri(model.uriPair.remote.uri)) {
                        uploader.enqueueCache(sessionId, model.uriPair, false, analyticsInfo,
                                AnalyticsEvent.ProcessingStage.Upload_1);
                    }
                }

                long t1 = System.currentTimeMillis();
                cache = uploader.awaitAndGetResults(millis);
                if (cache == null) {
                    Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");

                    String error = getString(R.string.error_can_not_process_now);

                    throw new IllegalStateException(error);
                }
                millis = Math.max(MIN_WAIT_MILLIS, millis + t1 - System.currentTimeMillis());

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }

                models = buildProcessModels(tag, templateImages, cache);
                if (Utils.isEmpty(models)) {
                    throw new NoPhotoUploadedException();
                }
            }
        }

        // False means at least one URL failed every check and checkRemoteImages already started a
        // new upload for it, so one more wait picks up the replacement URL.
        if (!checkRemoteImages(sessionId, models, analyticsInfo, action)) {
            if (!cached) {
                EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING));
            }
            if (uploader == null) {
                uploader = uploaderConnector.awaitUploader();
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
            }

            // Last wait, so the remaining budget is not recomputed afterwards.
            Map<Uri, SizedImageUri> cache = uploader.awaitAndGetResults(millis);
            if (cache == null) {
                Log.e(TAG, "Waiting for completion of the uploader service has been interrupted");

                String error = getString(R.string.error_can_not_process_now);

                throw new IllegalStateException(error);
            }

            if (Thread.currentThread().isInterrupted()) {
                Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }


            // This rebuild is returned as is, even if it is null. run treats an empty result as
            // NoPhotoUploadedException.
            models = buildProcessModels(tag, templateImages, cache);
        }

        return models;
    }

    /**
     * Returns null as soon as one photo has no usable remote URL. The remote URL is chosen in this
     * order: a non-local entry in the upload map, then the uploaded-image record in
     * RecentImageSource, then the pair's own non-local remote. It writes back into the passed
     * array, so the caller's crop models keep any enriched source sizes.
     */
    private ImageProcessModel[] buildProcessModels(TemplateModel model, CropNRotateModel[] models, Map<Uri, SizedImageUri> cache) {
        RecentImageSource recent = getRecentImageSource();
        ImageProcessModel[] result = new ImageProcessModel[models.length];
        for (int i = 0; i < models.length; i++) {
            CropNRotateModel cropNRotateModel = models[i];
            // A missing source size is taken from the recent-image record. The array element is
            // replaced with a copy of the model carrying that size.
            if (cropNRotateModel.uriPair.source.size == null) {
                SizedImageUri sourceInRecent = recent.getRecentImage(cropNRotateModel.uriPair.source.uri);
                if (sourceInRecent != null && sourceInRecent.size != null) {
                    SizedImageUri enrichedSource =
                            new SizedImageUri(cropNRotateModel.uriPair.source.uri, sourceInRecent.size);
                    cropNRotateModel = models[i] = new CropNRotateModel(
                            new ImageUriPair(enrichedSource, cropNRotateModel.uriPair.cache, cropNRotateModel.uriPair.remote),
                            cropNRotateModel.cropNRotate, cropNRotateModel.isResult(), cropNRotateModel.isFixed());
                }
            }

            SizedImageUri recentImageUri;
            if (cache == null || (recentImageUri = cache.get(cropNRotateModel.uriPair.source.uri)) == null
                    || Utils.isLocalUri(recentImageUri.uri)) {
                recentImageUri = recent.getUploadedImage(cropNRotateModel.uriPair.source.uri);
                if (recentImageUri == null) {
                    // This fallback keeps the stored crop rectangle and skips the aspect-based
                    // crop below because of the continue.
                    if (cropNRotateModel.uriPair.remote != null
                            && !Utils.isLocalUri(cropNRotateModel.uriPair.remote.uri)) {
                        result[i] = new ImageProcessModel(
                                cropNRotateModel.uriPair.source, cropNRotateModel.uriPair.remote,
                                cropNRotateModel.cropNRotate.cropRect, cropNRotateModel.cropNRotate.rotateDegrees,
                                cropNRotateModel.cropNRotate.flip);
                        continue;
                    }
                    return null;
                }
            }

            RectF cropRect = cropNRotateModel.cropNRotate.cropRect;
            // A crop is computed only when none is set, the template defines aspect lists and the
            // remote image has a positive size. The list is chosen per photo when there are at
            // least maxPhotos lists, otherwise list 0. For example, maxPhotos 2 with two lists
            // gives photo 1 aspects[1], while a single list serves every photo.
            if ((cropRect == null) && (model.aspects.length > 0)) {
                if ((recentImageUri.size != null) && (recentImageUri.size.width > 0) && (recentImageUri.size.height > 0)) {
                    float[] aspectRatios = model.aspects[model.aspects.length >= model.maxPhotos
                            ? i : 0];

                    int width = recentImageUri.size.width;
                    int height = recentImageUri.size.height;

                    int index = Utils.findClosestIndexByRatio(aspectRatios, width, height);

                    // An index outside the list, for example -1 when no ratio is found, leaves the
                    // crop null.
                    if (index >= 0 && index < aspectRatios.length) {
                        float aspectRatio = aspectRatios[index];
                        cropRect = Utils.getCropRect(recentImageUri.size, aspectRatio);
                    }
                }
            }

            result[i] = new ImageProcessModel(
                    cropNRotateModel.uriPair.source, recentImageUri,
                    cropRect, cropNRotateModel.cropNRotate.rotateDegrees,
                    cropNRotateModel.cropNRotate.flip);
        }
        return result;
    }

    /**
     * Checks each remote URL up to three times (r = 0, 1, 2). A check that returns without
     * throwing ends the retries, whatever it reports. A URL that is still inaccessible is cleared
     * from the recent uploads when it is non-local, and a fresh upload of its source is started.
     * Returns false if any URL failed.
     */
    private boolean checkRemoteImages(double sessionId, ImageProcessModel[] models, AnalyticsInfo analyticsInfo, int action) {
        OkHttpClient client = OkHttpUtils.getFallbackClient();
        boolean allAccessible = true;
        for (ImageProcessModel model : models) {
            boolean accessible = false;
            AnalyticsEvent.ProcessingStage stage = AnalyticsEvent.ProcessingStage.Check_1;
            for (int r = 0; r <= 2; r++) {
                try {
                    accessible = RemoteRecentCheckerService.checkAvailability(this, client, model.getUri(),
                            analyticsInfo, stage);
                    break;
                } catch (Throwable e) {
                    // Only the first two failures are logged and followed by a one-second pause.
                    // The third ends the loop with accessible still false.
                    if (r < 2) {
                        e.printStackTrace();
                        AnalyticsUtils.logException(e, OpeProcessor.this);

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                            Thread.currentThread().interrupt();
                            // Restores the interrupt flag and reports success, so prepareModels
                            // skips the re-upload wait and run exits at its next interrupt check.
                            return true;
                        }

                        // Tags each retry with the next analytics stage, Check_1, then Check_2,
                        // then Check_3.
                        switch (stage) {
                            case Check_1:
                                stage = AnalyticsEvent.ProcessingStage.Check_2;
                                break;
                            case Check_2:
                                stage = AnalyticsEvent.ProcessingStage.Check_3;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            if (!accessible) {
                Uri uri = model.getUri();
                if (!Utils.isLocalUri(uri)) {
                    getRecentImageSource().clearUploadUri(uri);
                }
                // For action 5, the keyboard helper is told and true is returned at once, so no
                // re-upload starts and the remaining photos are not checked.
                if (action == 5) {
                    KbdProcessorUtils.onImageNotAccessible();
                    return true;
                }
                ImageUriPair pair = new ImageUriPair(model.sourceImage, null, null);
                Intent intent = CacheAndUpload.createIntent(this, sessionId, pair, analyticsInfo, AnalyticsEvent.ProcessingStage.Upload_1);
                Utils.startServiceSafely(getBaseContext(), intent);
                allAccessible = false;
            }
        }
        return allAccessible;
    }

    /**
     * Returns a pair of total duration and a second pair holding the result image and result
     * event. The second pair is null when the worker is interrupted after the result URL arrives.
     * Checked exceptions are passed through sneakyThrow, so this method declares none, and run
     * catches them as Throwable.
     */
    public final Pair<Long, Pair<SizedImageUri, ProcessingResultEvent>> processImages(double sessionId, ImageProcessModel[] models, TemplateModel src, TemplateModel dstTag, AnalyticsInfo analyticsInfo, CropNRotateModel[] processModels, int processFlag, int faceStatus, long startTime, int lowestVersion) {
        try {
            ProcessorState s = new ProcessorState(this, sessionId, models, src, dstTag, analyticsInfo, processModels, processFlag, faceStatus, lowestVersion, false);

            if (!Utils.isLocalUri((Uri) null)) {
                s.resultUri = null;
            }

            // Without a source template, the first photo's remote URI is used directly as the
            // result and no server processing happens.
            if (src == null) {
                s.resultUri = models[0].getUri();
            } else {
                try {
                    Uri uri;
                    // Polls every 600 ms. It exits only on a non-null URI or an exception,
                    // including the InterruptedException that Thread.sleep throws once the worker
                    // is interrupted.
                    do {
                        uri = s.fetchResultUri();
                        if (uri == null) {
                            Thread.sleep(600);
                        }
                    } while (uri == null);
                } catch (ImageUrlNotFound e) {
                    // A missing image URL schedules checks of the recent images used, so stale
                    // uploads can be detected, and then the same exception is rethrown for the
                    // error event.
                    ProcessorUtils.scheduleRecentChecks(this, src, models, analyticsInfo);
                    throw e;
                } catch (NoFace e) {
                    throw e;
                }

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");

                    return Pair.create(s.getTotalDuration(), null);
                }
            }

            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.DOWNLOADING));
            // Downloads the result, then posts it, possibly held back until ten seconds after the
            // start time.
            waitAndPost(startTime, s.downloadResult());

            // Success analytics are logged only for action 0. A failure here is swallowed so it
            // cannot turn a finished result into an error event.
            try {
                if (src instanceof CompositionModel) {
                    if (processFlag == 0) {
                        CompositionModel compositionModel = (CompositionModel) src;
                        AnalyticsEvent.processingResult(this, src.getAnalyticId(), true,
                                compositionModel.tag, compositionModel.source,
                                compositionModel.noAdPosition, AdHelper.getPreloadManager(this).getInterstitialId());
                    }
                } else {
                    if (processFlag == 0) {
                        AnalyticsEvent.processingResult(this, src.legacyId, true, s.trackingName,
                                AdHelper.getPreloadManager(this).getInterstitialId());
                    }
                }
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, OpeProcessor.this);
                e.printStackTrace();
            }

            return Pair.create(s.getTotalDuration(), Pair.create(s.resultImage, s.resultEvent));
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Double-checked lazy initialization. The unlocked read of the volatile field serves the
     * common case, and the second read under CACHE_LOCK makes getInstance run at most once for
     * this service instance even if workers race.
     */
    private RecentImageSource getRecentImageSource() {
        RecentImageSource result = recentImageSource;
        if (result != null) {
            return result;
        }

        synchronized (CACHE_LOCK) {
            result = recentImageSource;
            if (result == null) {
                result = RecentImageSource.getInstance(this);
                recentImageSource = result;
            }
            return result;
        }
    }

    /**
     * Carries the start extras and the start id, so the finally block can stop exactly the start
     * that created this worker.
     */
    class ProcessRunnable implements Runnable {

        private final Bundle extras;

        final int startId;

        public ProcessRunnable(Bundle bundle, int startId) {
            extras = bundle;
            this.startId = startId;
        }


        @Override
        public void run() {
            final double sessionId = extras.getDouble("session_id");
            int flag = extras.getInt("service_action");
            TemplateModel model = null;
            TemplateModel originalTemplateModel = null;
            CropNRotateModel[] cropNRotateModels = null;
            ImageProcessModel[] models = null;
            Pair<Long, Pair<SizedImageUri, ProcessingResultEvent>> result = null;
            try {

                // A worker interrupted before it begins, because a newer request arrived, returns
                // without posting anything. The finally block still runs.
                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }
                model = extras.getParcelable(TemplateModel.EXTRA);
                if (model == null) {
                    throw new IllegalArgumentException("TemplateModel is null!");
                }
                originalTemplateModel = extras.getParcelable("original_template_model");
                cropNRotateModels = Utils.getTypedArray(extras,
                        CropNRotateModel.TAG, CropNRotateModel[].class);

                final AnalyticsInfo analyticsInfo = AnalyticsInfo.from(extras.getParcelable(AnalyticsInfo.EXTRA));

                // May return null after an interrupt. The interrupt check below runs before the
                // emptiness check, so an interrupted worker leaves quietly instead of reporting
                // NoPhotoUploadedException.
                models = prepareModels(
                        sessionId,
                        model, cropNRotateModels, analyticsInfo,
                        flag);

                // These defaults match what the worker must assume when launch did not store the
                // values.
                int faceStatus = extras.getInt("original_face_status", 0);
                int version = extras.getInt("lowest_version", 1);
                Bundle args = extras.getBundle("custom_args");
                Utils.applyCustomArgs(OpeProcessor.this, args, null);

                if (Thread.currentThread().isInterrupted()) {
                    Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return;
                }

                if (Utils.isEmpty(models)) {
                    throw new NoPhotoUploadedException();
                }

                Log.v(TAG, "Great! all images are on servers, let's process");

                // Second chance for crops still missing after buildProcessModels. It measures the
                // source image through Glide at thumbnail size, with a blocking get on this worker
                // thread, then applies the same aspect-list choice. The first failure is logged
                // and ends the loop, leaving later photos uncropped.
                if (model.aspects.length > 0) {
                    RequestBuilder<Size> builder = null;
                    int thumbSize = 0;
                    for (int i = 0; i < models.length; i++) {
                        try {
                            ImageProcessModel processModel = models[i];
                            if (processModel.rect == null) {
                                // The size request and the thumbnail size are created only once a
                                // photo actually needs them. Each load clones the template
                                // request, so loads do not change the shared builder.
                                if (builder == null) {
                                    builder = GlideUtils.createSizeRequest(OpeProcessor.this);
                                    thumbSize = GlideUtils.getThumbnailSize(OpeProcessor.this);
                                }
                                Size originalSize = builder
                                        .clone().load(processModel.sourceImage.uri)
                                        .submit(thumbSize, thumbSize).get();
                                if ((originalSize != null) &&
                                        (originalSize.width > 0) && (originalSize.height > 0)) {
                                    float[] aspectRatios = model.aspects[model.aspects.length >= model.maxPhotos
                                            ? i : 0];

                                    int index = Utils.findClosestIndexByRatio(aspectRatios, originalSize.width, originalSize.height);

                                    if (index >= 0 && index < aspectRatios.length) {
                                        float aspectRatio = aspectRatios[index];
                                        RectF cropRect = Utils.getCropRect(originalSize, aspectRatio);
                                        models[i] = new ImageProcessModel(processModel.sourceImage, processModel.imageUri,
                                                cropRect, processModel.rotation, processModel.flip);
                                    }
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            AnalyticsUtils.log(AnalyticsEvent.ProcessingStage.Size + ", " + analyticsInfo);
                            AnalyticsUtils.logException(e, OpeProcessor.this);
                            break;
                        }
                    }
                }

                // Each branch reads "start_time", but only the final processImages branch uses it.
                // Actions 4 and 5 only call the keyboard helpers, action 6 delegates to sticker
                // processing, and action 2 runs similar search.
                long startTime = -1;
                if (flag == 4) {
                    startTime = extras.getLong("start_time", -1L);
                    KbdProcessorUtils.prepare();
                } else if (flag == 5) {
                    startTime = extras.getLong("start_time", -1L);
                    KbdProcessorUtils.release();
                } else if (flag == 6) {
                    startTime = extras.getLong("start_time", -1L);
                    WAProcessorUtils.processWAStickers(OpeProcessor.this, sessionId, models, originalTemplateModel, cropNRotateModels,
                            flag, faceStatus, args);
                } else if (flag == 2) {
                    startTime = extras.getLong("start_time", -1L);

                    if (models.length <= 0) {
                        throw new IllegalArgumentException("remoteUris are empty");
                    }
                    if (Thread.currentThread().isInterrupted()) {
                        Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                        return;
                    }
                    // The local identifier of the first photo's URI pair names the search for
                    // analytics and is carried in the result event.
                    String tabName = cropNRotateModels[0].uriPair.getLocalIdentifier(OpeProcessor.this);
                    AnalyticsEvent.similarSearchStart(OpeProcessor.this, tabName);

                    int statusCode = 0;
                    try {
                        ImageProcessModel processModel = models[0];
                        String url = processModel.imageUri.uri.toString();
                        String rect = null;
                        RectF cropRect = processModel.rect;
                        // The rectangle is sent only when, after normalization, it differs from
                        // the full frame. For example, 0.1,0,0.9,1 is sent as "0.1,0.0,0.9,1.0",
                        // while 0,0,1,1 sends null.
                        if (cropRect != null) {
                            Utils.normalizeRect(processModel.rect);
                            if (processModel.rect.left != 0 || processModel.rect.top != 0
                                    || processModel.rect.right != 1 || processModel.rect.bottom != 1) {
                                rect = processModel.rect.left + "," + processModel.rect.top + "," +
                                        processModel.rect.right + "," + processModel.rect.bottom;
                            }
                        }
                        int flip = processModel.flip;
                        int rotation = processModel.rotation;

                        Response<List<CompositionAPI.Doc>> response = RestClient.getClient(OpeProcessor.this)
                                .searchSimilar(url, rect, flip, rotation)
                                .execute();

                        statusCode = response.code();

                        // A 401 becomes UnauthorizedResponse, any other non-success code becomes
                        // ErrorServerResponse, and a null body becomes IllegalServerAnswer. All of
                        // them reach the outer catch and become an error event.
                        if (!response.isSuccessful()) {
                            if (response.code() == 401) {
                                throw new UnauthorizedResponse(response);
                            }
                            throw new ErrorServerResponse(response);
                        }

                        List<CompositionAPI.Doc> docs = response.body();
                        if (docs == null) {
                            throw new IllegalServerAnswer();
                        }

                        // Joins the returned docs with template models from the local database.
                        // Repeat entries for the "similar" tab are mixed in only when the app is
                        // unlocked.
                        DbHelper helper = new DbHelper(OpeProcessor.this);
                        HashMap<Integer, TemplateModel> tags = new HashMap<>();
                        FeedLoader.joinTemplateModels(helper, tags, docs);
                        boolean unLocked = Utils.ensureUnlocked(OpeProcessor.this);
                        ArrayList<RepeatModel> repeats = unLocked ? RepeatModel.getByTab(OpeProcessor.this, helper,
                                1200, "similar") : null;
                        List<TypedContent> contents = DocModel.docListToModels(docs);
                        RepeatModel.fillContentList(contents, repeats, 0);

                        AnalyticsEvent.similarSearchResult(OpeProcessor.this, true, statusCode, null,
                                Integer.toString(docs.size()), tabName);

                        if (Thread.currentThread().isInterrupted()) {
                            Log.i(TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                            return;
                        }
                        EventBus.getDefault().postSticky(new ProcessingSimilarResultEvent(sessionId, contents,
                                tabName, cropNRotateModels));
                    } catch (Throwable e) {
                        AnalyticsEvent.similarSearchResult(OpeProcessor.this, false, statusCode, e.toString(), null, tabName);
                        throw e;
                    }
                } else {
                    startTime = extras.getLong("start_time", -1L);
                    result = processImages(sessionId, models, model, originalTemplateModel,
                            analyticsInfo, cropNRotateModels, flag, faceStatus, startTime, version);
                }
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, OpeProcessor.this);
                e.printStackTrace();
                if (flag == 0 && model != null && !(e instanceof HttpException)
                        && !(e instanceof UnknownHostException)) {
                    try {
                        Integer testGroupNumber = AdHelper.getPreloadManager(OpeProcessor.this).getInterstitialId();
                        if (model instanceof CompositionModel) {
                            CompositionModel composition = (CompositionModel) model;
                            AnalyticsEvent.processingResult(OpeProcessor.this, model.getAnalyticId(), false,
                                    composition.tag, composition.source, composition.noAdPosition, testGroupNumber);
                        } else {
                            AnalyticsEvent.processingResult(OpeProcessor.this, model.legacyId,
                                    false, null, testGroupNumber);
                        }
                    } catch (Throwable e1) {
                        AnalyticsUtils.logException(e1, OpeProcessor.this);
                        e1.printStackTrace();
                    }
                }
                if (e.getClass().equals(InterruptedException.class) ||
                        e.getClass().equals(InterruptedIOException.class)) {
                    Log.w(TAG, "Service with sessionId " + sessionId + " was interrupted", e);
                } else {
                    if (!Utils.hasConnection(OpeProcessor.this)) {
                        e = new IOException(getString(R.string.no_connection));
                    }
                    EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, e));
                }
            } finally {
                // Stops only if this worker's session is still current. The check repeats on the
                // main thread because a newer request can change mSessionId before the posted
                // runnable runs. stopSelf(startId) also stops the service only if no later start
                // id has arrived since.
                if (sessionId == mSessionId) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (sessionId == mSessionId) {
                                stopSelf(startId);
                            }
                        }
                    });
                }
                // Size analytics for actions 0, 1 and 3. Action 0 reports the first crop rectangle
                // as "left,top,right,bottom", or "-1" when there is none. Actions 1 and 3 report
                // "construct" or "postprocessing" depending on the original template's type.
                if (flag == 0 || flag == 1 || flag == 3) {
                    try {
                        String aspect;
                        if (flag == 0) {
                            RectF cropRect = Utils.isEmpty(cropNRotateModels)
                                    ? null : cropNRotateModels[0].cropNRotate.cropRect;
                            aspect = cropRect == null ? "-1"
                                    : cropRect.left + "," + cropRect.top + "," + cropRect.right + "," + cropRect.bottom;
                        } else {
                            aspect = originalTemplateModel instanceof ConstructorModel ? "construct" : "postprocessing";
                        }
                        ImageProcessModel first = Utils.isEmpty(models) ? null : models[0];
                        SizedImageUri resultImage = result != null && result.second != null ? result.second.first : null;
                        Long duration = result == null ? null : result.first;
                        String legacyId = model.legacyId;
                        Size sourceSize = first == null ? null : first.sourceImage.size;
                        // When the remote image has no size and equals the source, the source
                        // entry is reported as the processed image, so its size is used.
                        SizedImageUri processedImage = first == null ? null : first.imageUri.size == null
                                && first.sourceImage.equals(first.imageUri) ? first.sourceImage : first.imageUri;
                        AnalyticsEvent.processingSizes(OpeProcessor.this, legacyId, sourceSize,
                                processedImage == null ? null : processedImage.size,
                                resultImage == null ? null : resultImage.size, aspect, duration,
                                resultImage == null ? null : resultImage.uri);
                    } catch (Throwable e) {
                        AnalyticsUtils.logException(e, OpeProcessor.this);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * When a start time exists, it holds the result until ten seconds after it on the uptime
     * clock. For example, a start at 5000 ms with the clock at 8000 ms sleeps 7000 ms. An
     * interrupt during the sleep is logged and the loop recomputes the remaining time, so the full
     * delay is kept.
     */
    private void waitAndPost(long startTime, ProcessingResultEvent result) {
        if (startTime > 0) {
            while (true) {
                long l = startTime + 10000 - SystemClock.uptimeMillis();
                if (l <= 0) {
                    break;
                }
                try {
                    Thread.sleep(l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, OpeProcessor.this);
                }
            }
        }
        EventBus.getDefault().postSticky(result);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable propagates unchanged.
        // The RuntimeException return type exists only so that call sites can write throw
        // sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Implements ServiceConnection to connect to uploader service
     */
    private class UploaderServiceConnector implements ServiceConnection {

        /**
         * Service instance stored by onServiceConnected. It is volatile so the read after the
         * synchronized block in awaitUploader sees it.
         */
        private volatile CacheAndUpload uploader;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "UploaderServiceConnector connected");

            synchronized (this) {
                // The cast expects the binder returned by CacheAndUpload to be its UploaderBinder.
                // notifyAll wakes every worker blocked in awaitUploader, not just one.
                uploader = ((CacheAndUpload.UploaderBinder) service).service;
                notifyAll();
            }
        }

        /**
         * A disconnect leaves the stored uploader as it was, so later calls keep receiving the old
         * instance.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
        }

        /**
         * Blocks until onServiceConnected stores the binder's service. An interrupt ends the wait,
         * keeps the thread's interrupt flag set and returns null.
         */
        final CacheAndUpload awaitUploader() {
            synchronized (this) {
                Log.i(TAG, "Waiting for connection to uploader service...");

                // The while loop guards against spurious wakeups and returns at once when the
                // connection already exists.
                while (uploader == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
            return uploader;
        }
    }
}
