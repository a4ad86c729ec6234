/*
 * Creates a composition post on the server from a foreground service. startComposition packs the
 * processing result, collage bundle, fixed options, template model, title and anonymous-share flag
 * into an intent; onStartCommand records the session id, shows an ongoing progress notification
 * and runs the work on a new Thread. That thread optionally renders and uploads the image with its
 * text stickers, posts the document JSON through a shared CompositionAPI client, and reports the
 * outcome as a sticky CompositionEvent or CompositionErrorEvent tagged with the session id. cancel
 * sends a second intent for a session, and the sessionId field decides which thread may call
 * stopSelf.
 */
package com.norvenia.photolab.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.CompositionPostActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.FileExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

public class CompositionCreatorService extends BaseService {

    private static final String TAG = Utils.getTag(CompositionCreatorService.class);

    /**
     * Lazily built client shared by all instances; volatile so the double-checked locking in
     * getApiClient publishes a fully constructed object.
     */
    private static volatile CompositionAPI apiClient;

    /**
     * The unsynchronized read skips locking once the client exists; the second read inside the
     * lock stops two threads that both saw null from building two clients.
     */
    public static CompositionAPI getApiClient(Context context) {
        CompositionAPI retVal = apiClient;
        if (retVal == null) {
            synchronized (RestClient.class) {
                retVal = apiClient;
                if (retVal == null) {
                    apiClient = retVal = RestClient.createNewClient(
                            context, OkHttpUtils.buildClient(120000L));
                }
            }
        }
        return retVal;
    }

    /**
     * Thread running the current session; interrupted by onDestroy and by the next start.
     */
    private Thread worker;
    /**
     * Session that currently owns the service, -1 until the first start; each thread compares it
     * with its own session id before stopping the service.
     */
    double sessionId = -1F;

    public static void startComposition(Context context,
                                        double sessionId,
                                        ProcessingResultEvent event,
                                        Bundle collage,
                                        Fixed fixed,
                                        TemplateModel model,
                                        String title,
                                        boolean shareWithoutLogin) {

        final Intent intent = new Intent(context, CompositionCreatorService.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(ProcessingResultEvent.EXTRA, event);
        intent.putExtra("EXTRA_COLLAGE", collage);
        intent.putExtra(Fixed.EXTRA, fixed);
        intent.putExtra(TemplateModel.EXTRA, model);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra("do_share_without_login", shareWithoutLogin);

        Utils.startService(context, intent);
    }

    /**
     * Nothing is sent when the service is not running, so cancelling never starts an idle service
     * just to stop it.
     */
    public static void cancel(Context context, double sessionId) {
        if(!Utils.isServiceRunning(context, CompositionCreatorService.class)) {
            return ;
        }

        final Intent intent = new Intent(context, CompositionCreatorService.class);
        intent.putExtra("service_action", 2147483646);
        intent.putExtra("session_id", sessionId);

        Utils.startService(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if(intent != null) {
            final Bundle args = intent.getExtras();
            if(args != null && args.containsKey("session_id")) {

                // The previous thread is captured before any branch replaces worker, so it can be
                // interrupted after either branch.
                final Thread removed = worker;
                final double sessionId = args.getDouble("session_id");

                // A session action for a session other than the current one is ignored, and the
                // service stops only if no thread is alive.
                if (isSessionAction(args)) {
                    if(this.sessionId != sessionId) {
                        if(worker == null || worker.getState() == Thread.State.TERMINATED) {
                            stopSelf();
                        }
                        return START_REDELIVER_INTENT;
                    }
                    // For the current session, stopSelf leads to onDestroy, which removes the
                    // notification and interrupts the thread.
                    Log.i(TAG, "Interrupt current processing with sessionId: " + sessionId);
                    stopSelf();
                } else {
                    // Set before the thread starts so the thread's finally block finds its own
                    // session current.
                    this.sessionId = sessionId;

                    final Intent activity = CompositionPostActivity.createIntent(this);
                    activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.putExtra("from_foreground_notification", true);
                    final PendingIntent contentIntent = PendingIntent.getActivity(
                            this, 0, activity, 0);

                    final String title = getString(R.string.combo_notification_title);
                    final NotificationCompat.Builder builder = NotificationUtils
                            .createProcessingNotification(this);
                    builder.setContentIntent(contentIntent);
                    final NotificationCompat.Builder notification = builder
                            .setTicker(title)
                            .setContentTitle(title)
                            .setSmallIcon(R.drawable.ic_notification_processing)
                            .setWhen(System.currentTimeMillis()).setProgress(0, 0, true);

                    notification.setCategory("progress");

                    notification.setPriority(NotificationCompat.PRIORITY_MAX);

                    NotificationCompat.Builder foregroundNotification = notification.setAutoCancel(true);
                    foregroundNotification.setOngoing(true);

                    // Runs in the foreground with an ongoing notification whose tap reopens
                    // CompositionPostActivity with from_foreground_notification set.
                    startForeground(1613371275, foregroundNotification.build());

                    this.worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final CompositionCreatorService service = CompositionCreatorService.this;

                                try {
                                    final boolean shareWithoutLogin = args.getBoolean("do_share_without_login");
                                    // logAs tags post-error analytics: "anon" for anonymous
                                    // shares, null otherwise.
                                    final String logAs = shareWithoutLogin ? "anon" : null;
                                    final ProcessingResultEvent event = args.getParcelable(ProcessingResultEvent.EXTRA);
                                    final Bundle collage = args.getBundle("EXTRA_COLLAGE");
                                    final boolean hasWatermark = CollageView.hasStickers(collage);
                                    final Fixed fixed = args.getParcelable(Fixed.EXTRA);
                                    final TemplateModel model = args.getParcelable(TemplateModel.EXTRA);
                                    final String title = args.getString(Intent.EXTRA_TITLE);
                                    final int titleLen = Utils.isEmpty(title) ? 0 : title.length();

                                    CompositionAPI.NewDoc newDoc = new CompositionAPI.NewDoc();
                                    newDoc.description = title;
                                    newDoc.addTemplateSteps(event.steps, fixed);
                                    // Text steps are added only when the collage has stickers; &&
                                    // short-circuits so addTextSteps is otherwise not called.
                                    final boolean hasText = hasWatermark && newDoc.addTextSteps(service, collage);
                                    if (hasText) {
                                        // Watermark stickers are removed in place from the collage
                                        // bundle's list before rendering, so the saved image keeps
                                        // the other stickers but no watermark.
                                        ArrayList<Bundle> stickersList = collage.getParcelableArrayList("stickers");
                                        if (!Utils.isEmpty(stickersList)) {
                                            Iterator<Bundle> iterator = stickersList.iterator();
                                            while (iterator.hasNext()) {
                                                if (((StickerKind) iterator.next().getParcelable(StickerKind.EXTRA)) == StickerKind.Watermark) {
                                                    iterator.remove();
                                                }
                                            }
                                        }

                                        // The temp file keeps the result's extension, jpg when it
                                        // has none, e.g. composition.png for a png result.
                                        String ext = FileExtension.getUriExtensionOrDefault(event.resultUri, "jpg");
                                        File file = new File(Utils.getTempDir(service), "composition." + ext);

                                        Share.saveSource(service, true, event.resultUri, collage, file, true);

                                        SizedImageUri uploaded;
                                        try {
                                            uploaded = CacheAndUpload.uploadToRemote(service, null, Uri.fromFile(file), null,
                                                    AnalyticsEvent.ProcessingStage.Upload_1);
                                        } catch (Throwable t) {
                                            // Upload failures are reported with the HTTP code and
                                            // description when available, then rethrown so the
                                            // outer handler posts the error event.
                                            Integer code = null;
                                            String msg = null;
                                            if (t instanceof HttpException) {
                                                HttpException httpException = (HttpException) t;
                                                code = httpException.code;
                                                msg = httpException.description;
                                            }
                                            AnalyticsEvent.compositionUploadError(service, code, msg);
                                            throw t;
                                        }
                                        AnalyticsEvent.compositionUploaded(service, uploaded.uri);
                                        newDoc.resultUrl = uploaded.uri.toString();
                                    } else { // !hasText
                                        // Without text steps the processing result url is sent
                                        // unchanged.
                                        newDoc.resultUrl = event.resultUri.toString();
                                    }

                                    if (model instanceof CompositionModel) {
                                        // may be we have parent
                                        if (event.steps.size() == ((CompositionModel) model).templateModels.size()) {
                                            // A parent id is set only when the step count equals
                                            // the model's template count.
                                            newDoc.parentId = (int) ((CompositionModel) model).id;
                                        }
                                    }

                                    Response<CompositionAPI.Doc> response;
                                    try {
                                        final CompositionAPI composition = getApiClient(service);

                                        final String json = new Gson().toJson(newDoc);
                                        // Anonymous shares use the endpoint that also takes the
                                        // app language; both calls execute synchronously on this
                                        // worker thread.
                                        response = (shareWithoutLogin ?
                                                composition.createDocAnonymously(json, Utils.getLanguage(service)) :
                                                composition.createDoc(json)).execute();
                                    } catch (Throwable t) {
                                        AnalyticsEvent.compositionPostError(service, null, logAs);
                                        throw t;
                                    }

                                    // An unsuccessful response becomes an HttpException carrying
                                    // the server's error message, or the HTTP reason phrase when
                                    // that is empty, and takes the same error path.
                                    if (!response.raw().isSuccessful()) {
                                        final String error = ErrorHandler.getErrorMessage(response);
                                        final HttpException exception = new HttpException(response.raw().code(),
                                                Utils.isEmpty(error) ? response.raw().message() : error);
                                        AnalyticsEvent.compositionPostError(service, exception, logAs);
                                        throw exception;
                                    }

                                    FeedLoader.notifyFeedChanged(service); // we have created composition, so we should notify feed about it

                                    CompositionAPI.Doc doc = response.body();

                                    // Templates are joined into the returned doc before the
                                    // analytics name and model are built from it.
                                    new DbHelper(service).joinTemplates(doc);

                                    // Counts text steps in the server's doc for analytics, e.g.
                                    // two text steps give textOnTop = 2.
                                    int textOnTop = 0;
                                    for (CompositionAPI.Step step : doc.steps) {
                                        if (CompositionAPI.Step.Type.text.equals(step.type)) {
                                            textOnTop++;
                                        }
                                    }

                                    AnalyticsEvent.compositionCreated(service, model, doc.getAnalyticName(), event.steps, textOnTop, titleLen);

                                    String from = shareWithoutLogin ? "anon_post" : "post";
                                    CompositionModel compositionModel = new CompositionModel(service, doc, from, null, -1);

                                    // Sticky, so a screen that subscribes after the thread
                                    // finishes still receives the result for this session.
                                    EventBus.getDefault().postSticky(new CompositionEvent(sessionId, compositionModel));
                                } catch (Throwable ex) {
                                    // Any failure above is printed, reported to analytics and
                                    // delivered as a sticky error event for this session.
                                    ex.printStackTrace();

                                    AnalyticsUtils.logException(ex, service);
                                    EventBus.getDefault().postSticky(new CompositionErrorEvent(sessionId, ex));
                                }
                            } finally {
                                // The local sessionId from the intent is compared with the field,
                                // so a thread whose session was replaced by a newer start never
                                // stops the service running that newer session; the check repeats
                                // on the main thread because a new start can arrive between
                                // posting and running.
                                if (sessionId == CompositionCreatorService.this.sessionId) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (sessionId == CompositionCreatorService.this.sessionId) {
                                                stopSelf();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });

                    this.worker.start();
                }

                // The old thread is interrupted after the new one starts, and also after a
                // matching session action.
                if(removed != null && removed.getState() != Thread.State.TERMINATED) {
                    try {
                        removed.interrupt();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return START_REDELIVER_INTENT;
            }
        }

        // Intents without session_id stop the service only when no thread is alive.
        Log.e(TAG, "Invalid input data: " + intent);
        if(worker == null || worker.getState() == Thread.State.TERMINATED) {
            stopSelf();
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy() with SessionId:" + this.sessionId);

        // Removes the foreground notification before the worker is interrupted.
        stopForeground(true);

        // The thread is interrupted, not joined, so it may still finish and post its events after
        // the service is destroyed.
        if (this.worker != null) {
            if (this.worker.getState() != Thread.State.TERMINATED) {
                this.worker.interrupt();
            }
            this.worker = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
