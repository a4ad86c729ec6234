/*
 * Copies a shared image or video into a web_share folder under app storage on a background thread
 * while the service runs in the foreground, and reports the outcome through sticky EventBus
 * events. launch starts the service with the image URI; cancel, only while the service is running,
 * sends the same URI with a service_action extra. onStartCommand tracks one session through
 * currentUri and processingThread: a new URI replaces the session and interrupts the old worker, a
 * repeat of the running URI is ignored, and a session action for the current URI stops the
 * service.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.WebShareErrorEvent;
import com.norvenia.photolab.events.WebShareEvent;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.FileExtension;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class WebShareService extends BaseService {

    public static final String LOG_TAG = Utils.getTag(WebShareService.class);
    /**
     * Ends with a separator so a file name can be appended directly.
     */
    static final String SHARE_DIR = "web_share" + File.separatorChar;

    private Thread processingThread;
    /**
     * URI of the most recently started session, read by the worker's finally block and by the
     * main-thread check it posts.
     */
    Uri currentUri;

    /**
     * Shared by launch and cancel; onStartCommand reads the URI back from the "image_uri" extra.
     */
    private static Intent createIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, WebShareService.class);
        intent.putExtra("image_uri", imageUri);
        return intent;
    }

    public static void launch(Context context, Uri imageUri) {
        CompatibilityHelper.startForegroundService(context, createIntent(context, imageUri));
    }

    public static void cancel(Context context, Uri imageUri) {
        // Returns early so a cancel never starts an idle service just to stop it.
        if (!Utils.isServiceRunning(context, WebShareService.class)) return;

        Intent intent = createIntent(context, imageUri);
        intent.putExtra("service_action", 2147483646);
        Utils.startService(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent, missing extras or an empty URI is rejected, but the service stops only
        // when no worker is alive, so a bad intent cannot end a save in progress.
        if (intent == null
                || Utils.isEmpty(intent.getExtras())
                || Utils.isEmptyUri(intent.getParcelableExtra("image_uri"))) {

            Log.e(LOG_TAG, "Invalid input data: " + intent);

            if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
                stopSelf();
            }

            return START_REDELIVER_INTENT;
        }

        Bundle arguments = intent.getExtras();
        final Uri imageUri = arguments.getParcelable("image_uri");
        // Snapshot before branching: on a new session processingThread is replaced, so this still
        // refers to the old worker, which is interrupted further down.
        Thread threadToInterrupt = processingThread;

        // An action whose URI differs from currentUri belongs to an older session and is ignored.
        if (isSessionAction(arguments)) {
            //session action
            if (!Utils.areEqual(currentUri, imageUri)) {
                //skip action of another session
                if (processingThread == null || processingThread.getState() == Thread.State.TERMINATED) {
                    stopSelf();
                }
                return START_REDELIVER_INTENT;
            } else {
                //cancel action
                Log.i(LOG_TAG, "Interrupt current processing");

                // Falls through to the interrupt below; onDestroy also interrupts the worker.
                stopSelf();
            }
        } else {
            // A repeated launch for the URI already being saved is dropped, so the same file is
            // not written twice.
            if (Utils.areEqual(currentUri, imageUri) && processingThread != null && processingThread.getState() != Thread.State.TERMINATED) {
                return START_REDELIVER_INTENT;
            }

            // Set before the new worker starts, so the superseded worker's finally check no longer
            // matches and it cannot stop the service.
            currentUri = imageUri;

            final String text = getString(R.string.share_notification_title);
            NotificationCompat.Builder builder = NotificationUtils.createBuilder(this)
                    .setTicker(text)
                    .setContentTitle(text)
                    .setSmallIcon(R.drawable.ic_notification_processing)
                    .setWhen(System.currentTimeMillis())
                    .setProgress(0, 0, true);
            // notification category and priority
            builder.setCategory("progress");
            builder.setPriority(2);
            NotificationCompat.Builder ongoingBuilder = builder.setAutoCancel(true);
            ongoingBuilder.setOngoing(true);

            // Every session uses the same notification id, so a newer session's notification
            // replaces the previous one.
            startForeground(1862457328, ongoingBuilder.build());

            processingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // The last path segment is kept as the name when its extension is
                            // video or animated image or it ends in .jpg or .jpeg, e.g.
                            // "cat.jpeg"; an empty segment or any other name becomes a random UUID
                            // plus ".jpeg".
                            String name = null;
                            String uriLastSegment = imageUri.getLastPathSegment();
                            if (!Utils.isEmpty(uriLastSegment)) {
                                String extension = FileExtension.getExtensionFromUrl(uriLastSegment);
                                if (FileExtension.isVideo(extension)
                                        || FileExtension.isAnimatedImage(extension)

                                        || uriLastSegment.endsWith(".jpg") || uriLastSegment.endsWith(".jpeg")) {
                                    name = uriLastSegment;
                                }
                            }

                            if (name == null) {
                                name = UUID.randomUUID() + ".jpeg";
                            }

                            String path = Utils.getStoragePath(WebShareService.this) + File.separator + SHARE_DIR + name;
                            File output = new File(path);
                            File outputDirectory = output.getParentFile();
                            // A failed mkdirs matters only when the directory is absent; the
                            // IOException is reported through the error event below.
                            if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs()) {
                                throw new IOException("Parent directory hasn't been created");
                            }

                            Share.saveSource(WebShareService.this, false, imageUri, null, output, true);

                            // Sticky, so a subscriber that registers after the save finishes still
                            // receives the result.
                            EventBus.getDefault().postSticky(new WebShareEvent(imageUri, output));
                        } catch (final Throwable throwable) {
                            throwable.printStackTrace();
                            AnalyticsUtils.logException(throwable, WebShareService.this);
                            EventBus.getDefault().postSticky(new WebShareErrorEvent(imageUri, throwable));
                        }
                    } finally {
                        // Only the worker of the current session stops the service, so a
                        // superseded worker cannot stop a newer save. The check is repeated on the
                        // main thread, together with the worker identity, because currentUri or
                        // processingThread may change before the post runs.
                        if (Utils.areEqual(currentUri, imageUri)) {
                            // Captured here because inside the posted Runnable
                            // Thread.currentThread() is the main thread.
                            final Thread worker = Thread.currentThread();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (Utils.areEqual(currentUri, imageUri) && processingThread == worker) {
                                        stopSelf();
                                    }
                                }
                            });
                        }
                    }
                }
            });

            processingThread.start();
        }

        // Runs after the new worker has started, so only the previous worker or, on a cancel, the
        // current one is interrupted.
        if (threadToInterrupt != null && threadToInterrupt.getState() != Thread.State.TERMINATED) {
            try {
                threadToInterrupt.interrupt();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }

        // Every path returns START_REDELIVER_INTENT, so if the process is killed the last intent
        // is delivered again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Removes the notification, interrupts an unfinished worker and clears the field, so a
        // check the worker posted later finds processingThread no longer equal to it.
        stopForeground(true);

        if (processingThread != null) {
            if (processingThread.getState() != Thread.State.TERMINATED) {
                processingThread.interrupt();
            }
            processingThread = null;
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
