/*
 * WorkManager worker that adds an attachment picture to a push notification that
 * MyFcmListenerService has already shown as text only. buildInputData packs the push fields under
 * the key constants, and doWork reads them back and rebuilds the open intent. doWork then checks
 * with getActiveNotifications that the notification with that id is still on screen. Only then
 * does it download the picture and post the notification again under the same id, which replaces
 * the text-only one. A dismissed notification or a missing intent gives failure; a download or
 * display error gives a retry for the first attempts.
 */
package com.norvenia.photolab.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

/**
 * Enqueued from {@link MyFcmListenerService#onMessageReceived(com.google.firebase.messaging.RemoteMessage)}
 */
public class LoadFcmAttachmentWorker extends Worker {

    public static final String logTag = Utils.getTag(LoadFcmAttachmentWorker.class);
    /**
     * Input Data key for the notification id; buildInputData always writes the fixed push id under
     * it.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * Keys shared by buildInputData and doWork(). Both sides must use the same names.
     */
    public static final String attachment_KEY = "attachment";
    public static final String action_KEY = "action";
    public static final String title_KEY = "title";
    public static final String body_KEY = "body";
    public static final String v1_KEY = "v1";
    public static final String v2_KEY = "v2";

    /**
     * Gate shared with MyFcmListenerService. When it is false, the listener downloads the picture
     * itself and never enqueues this worker.
     */
    public static boolean canUseActiveNotifications() {
        return Utils.hasActiveNotificationsApi();
    }

    public static Data buildInputData(String action, String attachment, String title, String body, String v1, String v2) {
        return new Data.Builder()
                .putInt(NOTIFICATION_ID, MyFcmListenerService.ATTACHMENT_NOTIFICATION_ID)
                .putString(action_KEY, action)
                .putString(attachment_KEY, attachment)
                .putString(title_KEY, title)
                .putString(body_KEY, body)
                .putString(v1_KEY, v1)
                .putString(v2_KEY, v2)
                .build();
    }

    public LoadFcmAttachmentWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        final Context context = getApplicationContext();
        final Data inputData = getInputData();
        // The default is the same id buildInputData writes, so Data without the key still targets
        // the push notification.
        final int notificationId = inputData.getInt(NOTIFICATION_ID, MyFcmListenerService.ATTACHMENT_NOTIFICATION_ID);
        final String attachment = inputData.getString(attachment_KEY);
        final String action = inputData.getString(action_KEY);
        final String title = inputData.getString(title_KEY);
        final String body = inputData.getString(body_KEY);
        final String v1 = inputData.getString(v1_KEY);
        final String v2 = inputData.getString(v2_KEY);

        new StringBuilder("doWork(): ").append(notificationId).append("; inputData=").append(inputData);

        // createOpenIntent also calls refreshConfig, so a config refresh can start again from
        // here.
        final Intent openIntent = MyFcmListenerService.createOpenIntent(context, action, v1, v2);
        if (openIntent == null) {
            Log.w(logTag, "parseNotificationBundle = null");
            return Result.failure();
        }

        // It stays false when the API is unavailable or the query throws, and both cases end in
        // failure below.
        boolean hasActive = false;

        // Update the notification only if the user has not dismissed it yet
        if (canUseActiveNotifications()) {
            try {
                final StatusBarNotification[] notifications = ((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getActiveNotifications();
                if (!Utils.isEmptyArray(notifications)) {
                    for (StatusBarNotification sbn : notifications) {
                        new StringBuilder("Active notification: ").append(sbn);
                        // Matching is by id only, so any active notification with the push id
                        // counts.
                        if (sbn != null && sbn.getId() == notificationId) {
                            hasActive = true;
                            break;
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                AnalyticsUtils.logException(throwable, context);
            }
        }

        // A notification the user already dismissed is not posted again. The run is reported as
        // not loaded and ends as failure, not retry, so it is not attempted again.
        if (!hasActive) {
            Log.i(logTag, notificationId + " not found in getActiveNotifications()");
            AnalyticsEvent.fcmAttachmentLoaded(context, false, v1, v2, action);
            return Result.failure();
        }

        boolean success = false;
        try {
            // The download blocks on HTTP and on Glide decoding. Posting under the same id
            // replaces the text-only notification, and setOnlyAlertOnce keeps the update from
            // alerting again.
            MyFcmListenerService.showNotification(context, notificationId, title, body,
                    MyFcmListenerService.downloadBitmap(context, attachment), openIntent);
            success = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, context);
        }
        AnalyticsEvent.fcmAttachmentLoaded(context, success, v1, v2, action);

        // getRunAttemptCount starts at 0, so failed runs at counts 0, 1 and 2 retry. The run at
        // count 3 returns failure, which gives at most four runs.
        if (success) {
            return Result.success();
        } else if (getRunAttemptCount() < 3) {
            return Result.retry();
        }

        return Result.failure();
    }
}
