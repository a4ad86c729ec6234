/*
 * A foreground service that runs share requests, keeping one active worker at a time. start() puts
 * the JSON into an intent extra. onStartCommand checks it, shows an ongoing indeterminate progress
 * notification and starts HackathonShareService$1 on a new thread. Any earlier unfinished thread
 * is interrupted. lastParams holds the newest request's JSON; worker threads read it when they
 * finish to decide whether to stop the service. onDestroy removes the notification and interrupts
 * the current worker.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.google.gson.annotations.SerializedName;

public class HackathonShareService extends BaseService {

    public static final String logTag = Utils.getTag(HackathonShareService.class);

    private static final String PARAM_PARAMS_JSON = "params_json";

    /**
     * The thread for the newest request; it is replaced on each accepted start command.
     */
    private Thread worker;
    /**
     * Package-private so the worker Runnables can read it; it is written only in onStartCommand.
     */
    String lastParams;

    public static void start(@NonNull Context context, @NonNull String paramJson) {
        Intent intent = new Intent(context, HackathonShareService.class);
        intent.putExtra(PARAM_PARAMS_JSON, paramJson);
        CompatibilityHelper.startServiceCompat(context, intent);
    }

    public HackathonShareService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Bundle args = null;
        String json = null;
        // The intent is rejected when it is missing, has no extras or carries empty JSON. The
        // service then stops only if no worker is still running, so a bad intent does not cut a
        // running request short.
        if (intent == null || (args = intent.getExtras()) == null ||
                Utils.isEmpty(json = args.getString(PARAM_PARAMS_JSON))) {
            Log.e(logTag, "Invalid input data: " + intent);
            if (worker == null || worker.getState() == Thread.State.TERMINATED) {
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        }

        final String notificationTitle = getString(R.string.share_notification_title);

        final NotificationCompat.Builder builder = NotificationUtils.createProgressNotificationBuilder(this)
                .setTicker(notificationTitle)
                .setContentTitle(notificationTitle)
                .setSmallIcon(R.drawable.ic_notification_processing)
                .setWhen(System.currentTimeMillis())
                .setProgress(0, 0, true);
        builder.setCategory("progress");
        builder.setPriority(NotificationCompat.PRIORITY_MAX);

        final NotificationCompat.Builder ongoingBuilder = builder.setAutoCancel(true);
        ongoingBuilder.setOngoing(true);
        Notification notification = ongoingBuilder.build();

        // This runs before the duplicate check, so every valid start command posts the progress
        // notification, even one for a request already running.
        startForeground(1675153876, notification);

        // The same request is already being processed
        if (Utils.isEquals(lastParams, json) && worker != null && worker.getState() != Thread.State.TERMINATED) {
            // The running worker will post the events for these same params, so no second thread
            // is started.
            return START_REDELIVER_INTENT;
        }

        // lastParams is set before the old worker is interrupted. That way the old worker's
        // finally block sees a mismatch and does not stop the service.
        lastParams = json;
        final Thread oldWorker = worker;
        (worker = new Thread(new HackathonShareService$1(this, json))).start();

        if (oldWorker != null && oldWorker.getState() != Thread.State.TERMINATED) {
            try {
                oldWorker.interrupt();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the progress notification.
        stopForeground(true);
        if (worker != null) {
            if (worker.getState() != Thread.State.TERMINATED) {
                worker.interrupt();
            }
            worker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gson target for the API reply. Both fields must be non-empty for the request to count as a
     * success. Gson can use the private no-arg constructor through reflection.
     */
    static class ServerResponse {
        @SerializedName("url")
        public String url;

        @SerializedName("uuid")
        public String uuid;

        private ServerResponse() {
        }
    }
}
