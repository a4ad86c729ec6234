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

    /**
     * Also the WorkManager tag used when MyFcmListenerService enqueues this worker.
     */
    public static final String logTag = Utils.getTag(LoadFcmAttachmentWorker.class);
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    /**
     * Keys shared by buildInputData and d(). Both sides must use the same names.
     */
    public static final String attachment_KEY = "attachment";
    public static final String action_KEY = "action";
    public static final String title_KEY = "title";
    public static final String body_KEY = "body";
    public static final String v1_KEY = "v1";
    public static final String v2_KEY = "v2";

    public static boolean canUseActiveNotifications() {
        return Utils.hasActiveNotificationsApi();
    }

    /**
     * The notification id is always ATTACHMENT_NOTIFICATION_ID, so the worker updates the same
     * notification that onMessageReceived has just posted.
     */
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
    public final Result d() {
        final Context context = a;
        final Data inputData = b.b;
        final int notificationId = inputData.a(NOTIFICATION_ID);
        final String attachment = inputData.b(attachment_KEY);
        final String action = inputData.b(action_KEY);
        final String title = inputData.b(title_KEY);
        final String body = inputData.b(body_KEY);
        final String v1 = inputData.b(v1_KEY);
        final String v2 = inputData.b(v2_KEY);

        new StringBuilder("doWork(): ").append(notificationId).append("; inputData=").append(inputData);

        // Built again here because the worker runs later. This call also repeats the refreshConfig
        // side effect.
        final Intent openIntent = MyFcmListenerService.createOpenIntent(context, action, v1, v2);
        if (openIntent == null) {
            Log.w(logTag, "parseNotificationBundle = null");
            return Result.c();
        }

        // Stays false if the API is unavailable or the query throws. In that case nothing is
        // updated.
        boolean hasActive = false;

        // Update the notification only if the user has not dismissed it yet
        if (canUseActiveNotifications()) {
            try {
                final StatusBarNotification[] notifications = ((NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getActiveNotifications();
                if (!Utils.isEmptyArray(notifications)) {
                    for (StatusBarNotification sbn : notifications) {
                        new StringBuilder("Active notification: ").append(sbn);
                        // Matched by id only. Every push uses one id, so any of them counts.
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

        // A dismissed notification is logged as not loaded and the work ends without re-posting.
        if (!hasActive) {
            Log.i(logTag, notificationId + " not found in getActiveNotifications()");
            AnalyticsEvent.fcmAttachmentLoaded(context, false, v1, v2, action);
            return Result.c();
        }

        boolean success = false;
        try {
            // Posting with the same id replaces the text-only notification. The download blocks
            // this worker thread.
            MyFcmListenerService.showNotification(context, notificationId, title, body,
                    MyFcmListenerService.downloadBitmap(context, attachment), openIntent);
            success = true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, context);
        }
        AnalyticsEvent.fcmAttachmentLoaded(context, success, v1, v2, action);

        if (success) {
            return Result.a();
        } else if (b.c < 3) {
            return Result.b();
        }

        return Result.c();
    }
}
