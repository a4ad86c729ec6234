/*
 * Copies a media item given by a URI, or a sticker collage, into the public Pictures/PhotoLab
 * folder and announces the saved file. start packs a request into an Intent, and onStartCommand
 * queues one DownloadRunable per request on a single-thread executor. The worker writes the file,
 * asks MediaFileScanner to index it, and blocks until onScanCompleted has posted the result
 * notification or 30 seconds pass. Toasts, errors and the task counter go through the main-thread
 * handler, and the service stops itself once the counter falls back to zero.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.MediaFileScanner;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.toast.ToastType;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DownloadToGallery extends BaseService {
    static final String TAG = Utils.getTag(DownloadToGallery.class);

    /**
     * Every toast, error dialog, result notification and counter change is posted here, so
     * queuedTasks is only ever touched on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * One core thread with an unbounded queue, so saves run one at a time in arrival order. Core
     * threads do not time out by default, so once the first task starts the pool size stays at 1
     * until shutdown.
     */
    final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1,
            0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>());
    /**
     * Holds URIs of non-collage requests already accepted. Nothing in this class removes entries,
     * so a URI is saved at most once per service instance.
     */
    private final HashSet<String> pendingUris = new HashSet<>();
    /**
     * Tasks handed to the executor and not yet finished. Read and written only on the main thread.
     */
    private int queuedTasks;
    NotificationManagerCompat notificationManager;
    RequestManager glideManager;
    /**
     * Overwritten by each command; every DownloadRunable copies the value at construction, so
     * later commands do not change an earlier task's id.
     */
    double sessionId;

    /**
     * The extra keys written here must match the ones onStartCommand reads back; showToasts false
     * makes the task post a DownloadDoneEvent instead of toasts.
     */
    public static void start(Context context, double sessionId, Uri uri, Bundle collage, boolean showToasts) {
        Intent intent = new Intent(context, DownloadToGallery.class);
        intent.setData(uri);
        intent.putExtra("session_id", sessionId);
        intent.putExtra("EXTRA_COLLAGE", collage);
        intent.putExtra("show_info_toasts", showToasts);
        Utils.startServiceSafely(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle extras;
        // A redelivered or malformed start without extras is rejected, but the service stops only
        // if no worker thread has been created yet.
        if (intent == null
                || (extras = intent.getExtras()) == null) {
            Log.e(TAG, "Invalid args: " + (intent == null ? "intent = null" :
                    "intent.getExtras() = null"));
            stopIfIdle();
            return START_REDELIVER_INTENT;
        }

        sessionId = intent.getDoubleExtra("session_id", -1D);
        Uri uri = intent.getData();
        String uriString = uri.toString();
        Bundle collage = extras.getBundle("EXTRA_COLLAGE");
        boolean isCollage = CollageView.hasStickers(collage);
        boolean showToasts = extras.getBoolean("show_info_toasts", true);

        // Collages skip the duplicate check and are always queued. A repeated plain URI, such as
        // the same link sent twice, is logged and dropped.
        if (!isCollage && !pendingUris.add(uriString)) {
            Log.w(TAG, "uri exists " + uriString);
            stopIfIdle();
            return START_REDELIVER_INTENT;
        }

        // Clears any earlier result notification before a new save begins.
        notificationManager.cancelAll();

        // The pool size is zero only before the first task of this service instance, so only that
        // command calls startForeground. Later tasks are told to post their own progress
        // notification instead.
        boolean isAvailable = (executor.getPoolSize() <= 0);
        if (isAvailable) {
            startForeground(1755377301, createNotification());
        }

        // Must be incremented before execute, so that the worker's posted decrement cannot reach
        // zero and stop the service while this task is still counted.
        queuedTasks++;
        executor.execute(new DownloadRunable(uri, uriString, collage, isCollage, !isAvailable, showToasts));

        return START_REDELIVER_INTENT;
    }

    /**
     * One save request; it is also the scan listener, and it hands the scan result back to its
     * waiting run() through lock, condition and scanned.
     */
    class DownloadRunable implements Runnable, MediaFileScanner.ScanCompletedListener {
        private final Uri uri;
        private final String uriString;
        private final Bundle extras;
        private final boolean isCollage;
        /**
         * True for tasks queued after the foreground notification was already used; run() then
         * shows the progress notification under the id the result notification later replaces.
         */
        private final boolean notifyProgress;
        final Lock lock = new ReentrantLock();
        final Condition condition = lock.newCondition();
        /**
         * Set under lock just before the signal, so a signal sent before the wait is not lost.
         */
        boolean scanned;
        /**
         * Session id of the command that created this task.
         */
        private final double sessionId = DownloadToGallery.this.sessionId;
        boolean showToasts;
        /**
         * Written by onScanCompleted and read by the worker in its finally block, hence volatile;
         * it stays null when the scan fails or gives no URI.
         */
        private volatile Uri resultUri;

        DownloadRunable(Uri uri, String uriString, Bundle extras, boolean isCollage, boolean notifyProgress, boolean showToasts) {
            this.uri = uri;
            this.uriString = uriString;
            this.extras = extras;
            this.isCollage = isCollage;
            this.notifyProgress = notifyProgress;
            this.showToasts = showToasts;
        }

        @Override
        public void run() {
            MediaFileScanner scanner = null;
            try {
                Resources res = getResources();

                if (notifyProgress) {
                    notificationManager.notify(1491736713, createNotification());
                }

                if (showToasts) {
                    showToast(res.getString(R.string.downloading_title));
                }

                if (!Utils.isExternalStorageAvailable()) {
                    throw new ExternalStorageAbsent();
                }

                // The extension comes from the URI text, with jpg as the fallback; it selects both
                // the file name suffix and the save path below.
                String ext = FileExtension.getExtensionOrDefault(uriString, "jpg");

                File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoLab");
                // mkdirs returns false when the folder already exists, so only a path that is
                // still not a directory counts as failure.
                if (!folder.mkdirs() && !folder.isDirectory()) {
                    throw new Exception(res.getString(R.string.error_local_file_not_created));
                }
                // A random UUID name keeps repeated saves of the same source from overwriting each
                // other.
                File file = new File(folder, UUID.randomUUID().toString() + "." + ext);

                // Collages and non-GIF, non-MP4 sources go through Share.saveSource; GIF and MP4
                // bytes are copied unchanged from the content resolver.
                if (isCollage || !(FileExtension.isGif(ext) || FileExtension.isMp4(ext))) {
                    Share.saveSource(DownloadToGallery.this, isCollage, uri, extras, file, false);
                } else {
                    InputStream is = null;
                    BufferedInputStream bis = null;
                    try {
                        is = getContentResolver().openInputStream(uri);
                        bis = new BufferedInputStream(is);
                        Utils.copyToFile(bis, file);
                    } catch (FileNotFoundException e) {
                        // A source that cannot be opened is reported with the same localized
                        // message as a folder that cannot be created.
                        throw new Exception(res.getString(R.string.error_local_file_not_created));
                    } finally {
                        Utils.closeSilently(bis);
                        Utils.closeSilently(is);
                    }
                }

                // The scanner calls onScanCompleted on this task. If that callback returns early
                // on a null URI, nothing signals, and the wait below lasts the full 30 seconds.
                scanner = new MediaFileScanner(DownloadToGallery.this, file, this);

                // wait until the scan result notification has been posted
                lock.lock();
                try {
                    // Checking scanned under the lock covers a callback that finished before this
                    // point, so the worker does not sleep on an already-sent signal.
                    if (!scanned) {
                        condition.await(30, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException ignored) {
                } finally {
                    lock.unlock();
                }
            } catch (final Exception e) {
                // Any failure, including ExternalStorageAbsent, is shown on the main thread; no
                // result notification is posted in that case.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ErrorLocalization.showError(DownloadToGallery.this, TAG, e);
                    }
                });
            } finally {
                try {
                    if (scanner != null) {
                        scanner.disconnect();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }

                try {
                    // Without a scanned URI no result notification replaced the progress one, so
                    // every notification of this service is cleared.
                    if (Utils.isEmpty(resultUri)) {
                        notificationManager.cancelAll();
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                    AnalyticsUtils.logException(th, DownloadToGallery.this);
                }

                // Stops only when no other task is still queued.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With tasks A and B queued the counter is 2; A's finish brings it to 1
                        // and keeps the service alive, and B's brings it to 0 and stops it.
                        if (--queuedTasks <= 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }

        @Override
        public final void onScanCompleted(String path, final Uri uri) {
            if (uri == null) return;
            resultUri = uri;

            final Resources res = getResources();

            // The kind is taken from the path suffix: ".gif" gives GIF, ".mp4" gives VIDEO,
            // anything else or a null path gives IMAGE.
            final ProcessingResultEvent.Kind kind =
                    (path != null && path.endsWith(".gif")) ? ProcessingResultEvent.Kind.GIF :
                            (path != null && path.endsWith(".mp4")) ? ProcessingResultEvent.Kind.VIDEO :
                                    ProcessingResultEvent.Kind.IMAGE;

            Bitmap bitmap = null;
            try {
                // GIFs use the MediaStore mini thumbnail found by the row's _ID when available;
                // other files are decoded by Glide at 300x300 without disk caching. submit().get()
                // blocks the calling thread. Any failure leaves bitmap null, and the notification
                // is then built without a picture.
                if (Utils.hasMediaStoreThumbnails()
                        && kind == ProcessingResultEvent.Kind.GIF) {
                    ContentResolver cr = getContentResolver();
                    Cursor cursor = cr.query(uri, new String[]{BaseColumns._ID}, null, null, null);
                    try {
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(/*_ID*/0);
                            bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                        }
                    } finally {
                        Utils.closeSilently(cursor);
                    }
                } else {
                    RequestBuilder<Bitmap> builder = glideManager.asBitmap()
                            .load(uri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE);
                    bitmap = builder.submit(300, 300).get();
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }

            final String title = res.getString(kind == ProcessingResultEvent.Kind.VIDEO ? R.string.downloaded_title_video :
                    kind == ProcessingResultEvent.Kind.GIF ? R.string.downloaded_title_gif : R.string.downloaded_title);

            // Tapping the result notification opens the scanned URI in any app that handles
            // ACTION_VIEW.
            PendingIntent pendingIntent = PendingIntent.getActivity(DownloadToGallery.this, 0, new Intent(Intent.ACTION_VIEW, uri), 0);

            NotificationCompat.Builder builder =
                    NotificationUtils.createSharingNotification(DownloadToGallery.this)
                            .setContentTitle(title)
                            .setTicker(title)
                            .setContentText(res.getString(R.string.downloaded_text));
            builder.setContentIntent(pendingIntent);
            builder = builder.setSmallIcon(R.drawable.ic_notification_success);
            builder.setCategory("progress");
            builder.setPriority(1);
            builder = builder.setAutoCancel(true);

            builder.setOngoing(false);

            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap);
                // bigLargeIcon(null) hides the large icon while the notification is expanded, so
                // only the big picture shows there.
                builder.setStyle(style.bigLargeIcon(null));
            }

            final Notification notification = builder.build();

            try {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (showToasts) {
                            showToast(title);
                        } else {
                            // When toasts are off, the sticky event carries this task's session
                            // id, so a subscriber that registers later still receives it.
                            EventBus.getDefault().postSticky(new DownloadDoneEvent(sessionId));
                        }
                        // Removes the foreground notification; the notify below then reuses the
                        // progress id, so the result replaces any progress notification.
                        stopForeground(true);
                        try {
                            notificationManager.notify(1491736713, notification);
                        } catch (Throwable th) {
                            AnalyticsUtils.logException(th, getApplicationContext());
                            th.printStackTrace();
                        }

                        // Signalling only after the notification has been posted makes the
                        // worker's finally block, and the service stop it may trigger, run after
                        // the result is visible.
                        lock.lock();
                        try {
                            scanned = true;
                            condition.signal();
                        } finally {
                            lock.unlock();
                        }
                    }
                });
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        public final void showToast(final String message) {
            try {
                // Toasts must be shown on the main thread, so calls from the worker are posted to
                // mainHandler; errors are only printed.
                if (Utils.isMainThread()) {
                    Utils.showToast(getApplicationContext(), message, ToastType.MESSAGE);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Utils.showToast(getApplicationContext(), message, ToastType.MESSAGE);
                            } catch (Throwable th2) {
                                th2.printStackTrace();
                            }
                        }
                    });
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only supports being started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up here because onStartCommand and every task use both managers, and onCreate runs
        // before the first command.
        notificationManager = NotificationManagerCompat.from(this);
        glideManager = Glide.with(this);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        // shutdown accepts no new tasks but still runs those already queued.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Builds the indeterminate, ongoing "downloading" notification used both for startForeground
     * and as the progress notification of later tasks; its content intent is an empty Intent.
     */
    @SuppressWarnings("deprecation")
    final Notification createNotification() {
        String title = getString(R.string.downloading_title);
        NotificationCompat.Builder builder =
                NotificationUtils.createSharingNotification(this)
                        .setContentTitle(title)
                        .setContentText("")
                        .setTicker(title)
                        .setProgress(0, 0, true);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0));
        builder = builder.setSmallIcon(R.drawable.ic_notification_download);
        builder.setCategory("progress");
        builder.setPriority(1);
        builder = builder.setWhen(System.currentTimeMillis()).setAutoCancel(true);
        builder.setOngoing(true);
        return builder.build();
    }

    private void stopIfIdle() {
        // Stops only while no worker thread exists; once the executor has started its thread,
        // stopping is left to the task counter.
        if (executor.getPoolSize() <= 0) {
            stopSelf();
        }
    }
}
