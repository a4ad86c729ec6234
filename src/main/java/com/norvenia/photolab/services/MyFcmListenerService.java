/*
 * Firebase messaging service that receives new tokens and push messages. onNewToken hands the
 * token to Utils. onMessageReceived reads the payload and requires a title and body. It builds the
 * open intent with createOpenIntent, which may also refresh the config, and shows the notification
 * under ATTACHMENT_NOTIFICATION_ID. When there is an attachment and active notifications can be
 * queried, it shows text now and enqueues LoadFcmAttachmentWorker to add the picture later.
 * Otherwise it downloads the picture before showing. downloadBitmap, createOpenIntent and
 * showNotification are public static so the worker can reuse them.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.DeepLinksActivity;
import com.norvenia.photolab.sync.CheckNewConfigService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String logTag = Utils.getTag(MyFcmListenerService.class);

    /**
     * One fixed id for every push, so each new push replaces the one before it.
     * LoadFcmAttachmentWorker finds the shown notification by this id.
     */
    public static final int ATTACHMENT_NOTIFICATION_ID = 1236442442;

    @Override
    public final void onNewToken(String s) {
        super.onNewToken(s);
        Utils.updateFcmToken(this, s, true, AnalyticsEvent.FcmTokenFrom.Flow);
        Utils.registerFcmToken(this, s);
    }

    @Override
    public final void onMessageReceived(RemoteMessage remoteMessage) {
        final String from = remoteMessage.bundle.getString("from");

        // Builds the payload map from the raw bundle only once, keeping String values only. The
        // result is cached back into remoteMessage.data.
        if (remoteMessage.data == null) {
            // Values that are not Strings are dropped. For example, a bundle with title, body,
            // from and a google.-prefixed key yields a map with only title and body.
            final Bundle bundle = remoteMessage.bundle;
            final ArrayMap<String, String> data = new ArrayMap<>();
            for (String key : bundle.keySet()) {
                final Object obj = bundle.get(key);
                if (obj instanceof String) {
                    String value = (String) obj;
                    // Skip the service keys, keep only the payload
                    if (key.startsWith("google.") ||
                            key.startsWith("gcm.") ||
                            key.equals("from") ||
                            key.equals("message_type") ||
                            key.equals("collapse_key")) {
                        continue;
                    }
                    data.put(key, value);
                }
            }
            remoteMessage.data = data;
        }

        final Map<String, String> data = remoteMessage.data;

        new StringBuilder("data: ").append(data);

        if (data == null) return;

        try {
            final String action = data.get("action");
            final String attachment = data.get("attachment");
            final String title = data.get("title");
            final String body = data.get("body");

            // v1 and v2 stay null when "p" is missing or is not valid JSON, because the
            // constructor throws and the catch ignores it. optString gives an empty string when
            // "p" lacks the key.
            String v1 = null;
            String v2 = null;
            try {
                final JSONObject p = new JSONObject(data.get("p"));
                v1 = p.optString("v1");
                v2 = p.optString("v2");
            } catch (Throwable throwable) {
                // the "p" params are optional
            }

            // Pushes without a title or body are reported with allowed=false and then dropped.
            final boolean allowed = !Utils.isEmpty(title) && !Utils.isEmpty(body);
            AnalyticsEvent.fcmMessageReceived(this, allowed, v1, v2, action);
            if (!allowed) return;

            final Intent openIntent = createOpenIntent(this, action, v1, v2);
            if (openIntent == null) return;

            Bitmap downloadBitmap = null;
            if (!Utils.isEmpty(attachment)) {
                // Without the active-notification API the picture is fetched on this thread. A
                // failure leaves the bitmap null, so a text-only notification is shown.
                if (!LoadFcmAttachmentWorker.canUseActiveNotifications()) {
                    try {
                        downloadBitmap = downloadBitmap(this, attachment);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    AnalyticsEvent.fcmAttachmentLoaded(this, downloadBitmap != null, v1, v2, action);
                } else {
                    // Show the notification now, the worker adds the attachment later
                    final Data wmInputData = LoadFcmAttachmentWorker.buildInputData(action, attachment, title, body, v1, v2);
                    // The worker waits for a connected network before it runs. It then looks for
                    // the text notification that is posted below.
                    final Constraints.Builder constraintsBuilder = new Constraints.Builder();
                    constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
                    final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadFcmAttachmentWorker.class)
                            .setConstraints(constraintsBuilder.build())
                            .setInputData(wmInputData)
                            .addTag(LoadFcmAttachmentWorker.logTag)
                            .build();
                    new StringBuilder("WorkManager enqueue: ").append(ATTACHMENT_NOTIFICATION_ID);
                    WorkManager.getInstance().enqueue(Collections.singletonList(request));
                }
            } else {
                AnalyticsEvent.fcmAttachmentLoaded(this, false, v1, v2, action);
            }

            // This runs on every path that gets here. On the worker path the bitmap is still null,
            // so the text style is shown first.
            showNotification(this, ATTACHMENT_NOTIFICATION_ID, title, body, downloadBitmap, openIntent);
        } catch (Throwable throwable) {
            Log.e(logTag, "onMessageReceived", throwable);
        }
    }

    /**
     * Fetches the URL with 5-second timeouts. A non-2xx status throws an IOException whose message
     * is the status code. The bytes are read in full before the response is closed, then Glide
     * decodes them within 512x512. Glide's blocking get() must not be called on the main thread.
     */
    public static Bitmap downloadBitmap(Context context, String url) throws IOException, InterruptedException, ExecutionException {
        Response response = null;
        byte[] bytes;
        try {
            Request request = new Request.Builder()
                    .url(url).method("GET", (RequestBody) null).build();
            response = OkHttpUtils.withTimeouts(OkHttpUtils.getDefaultClient(), 5000, 5000)
                    .newCall(request).execute();
            if (!response.isSuccessful()) {
                throw new IOException(Integer.toString(response.code()));
            }
            bytes = response.body().bytes();
        } finally {
            Utils.closeSilently(response);
        }

        return Glide.with(context).asBitmap().load(bytes).submit(512, 512).get();
    }

    public static Intent createOpenIntent(Context context, String action, String v1, String v2) {
        // The process counts as being in the background when the analytics wrapper reports it is
        // not active.
        boolean isProcessInBackground = !AnalyticsWrapper.get(context).isActive();

        refreshConfig(context, action, isProcessInBackground);

        Intent intent = DeepLinksActivity.buildPushIntent(context, action, v1, v2, !isProcessInBackground, true);

        return intent;
    }

    public static void showNotification(Context context, int id, String title, String body, Bitmap bitmap, Intent intent) {
        // NEW_TASK is needed because the intent may be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is the request code. An existing PendingIntent for an equal intent
        // (extras are not compared) is reused with this push's extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        final NotificationCompat.Builder notificationBuilder = NotificationUtils.createPushNotificationBuilder(context)
                .setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.about_link, null));

        notificationBuilder.setContentTitle(title)
                .setContentText(body)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // With a picture, the large icon shows in the collapsed view, and bigLargeIcon(null) hides
        // it when the notification is expanded. Without a picture, BigTextStyle shows the full
        // body.
        if (bitmap != null) {
            notificationBuilder.setLargeIcon(bitmap);
            final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bitmap);
            notificationBuilder.setStyle(bigPictureStyle
                    .bigLargeIcon(null)
                    .setSummaryText(body));
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(body);
            notificationBuilder.setStyle(bigTextStyle);
        }

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(id, notification);
    }

    /**
     * The action is parsed as a query string. For example, "navigate=tab&x=1" gives navigate="tab"
     * and the refresh goes ahead, while "navigate=url", no navigate key or a null action skips it.
     */
    private static void refreshConfig(final Context context, String action, boolean startService) {
        if (action == null) return;

        boolean allowed = false;
        try {
            String navigate = Uri.parse("?" + action).getQueryParameter("navigate");
            allowed = navigate != null && (!"url".equals(navigate));
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (!allowed) return;

        // This branch runs when the process is in the background, and it only starts the check
        // service.
        if (startService) {
            CheckNewConfigService.startCheck(context);
            return;
        }

        try {
            // Otherwise the stored update time is reset. Before Oreo a sync is then started, and
            // an error is logged if startUpdate returns false. On Oreo and newer only the reset
            // happens.
            SyncConfigService.resetLastConfigUpdatedTime();
            if (Utils.isOreoOrNewer() || SyncConfigService.startUpdate(context, true, logTag)) {
                return;
            }

            Log.e(logTag, "Refresh config: AppInBackground - start SyncConfigService failed (perhaps no internet)");
        } catch (Throwable t) {
            AnalyticsUtils.logException(t, context);
            t.printStackTrace();
        }
    }
}
