/*
 * Creates NotificationCompat builders bound to one of three channels: "processing",
 * "saving_and_sharing" or "push". It also reports which notification settings are switched on.
 * Each builder call first ensures its channel exists when the device supports channels and a
 * NotificationManager is available; otherwise it returns a builder with no channel id.
 * NotificationStatus reads the app-wide setting and each channel's importance. As a side effect it
 * creates any missing channel, and it serialises the result to JSON under short keys.
 */
package com.norvenia.photolab.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.norvenia.aiportraits.R;
import com.norvenia.stickers.utils.AnalyticsHelper;
import android.annotation.SuppressLint;
import androidx.core.app.NotificationManagerCompat;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

public class NotificationUtils {

    public static NotificationCompat.Builder createProcessingNotification(Context context) {
        return createBuilder(context, "processing",
                R.string.processing_notification_channel);
    }

    public static NotificationCompat.Builder createSharingNotification(Context context) {
        return createBuilder(context, "saving_and_sharing",
                R.string.share_notification_channel);
    }

    /**
     * The share services' progress notifications go to the saving-and-sharing channel.
     */
    public static NotificationCompat.Builder createProgressNotificationBuilder(Context context) {
        return createSharingNotification(context);
    }

    public static NotificationCompat.Builder createBuilder(Context context) {
        return createSharingNotification(context);
    }

    public static NotificationCompat.Builder createPushNotificationBuilder(Context context) {
        return createPushNotification(context);
    }

    public static NotificationCompat.Builder createPushNotification(Context context) {
        return createBuilder(context, "push",
                R.string.push_notification_channel);
    }

    /**
     * The channel-less constructor is deprecated and is used only when ensureChannel returns
     * false, that is, before Oreo or without a manager.
     */
    private static NotificationCompat.Builder createBuilder(Context context, String channel,
                                                            int channelName) {
        //noinspection deprecation
        return ensureChannel(context, channel, channelName) ?
                new NotificationCompat.Builder(context, channel) : new NotificationCompat.Builder(
                context);
    }

    static boolean supportsChannels() {
        return Utils.isAtLeastOreo();
    }

    private static boolean ensureChannel(Context context, String channel, int channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        return createChannel(context, manager, channel, channelName);
    }

    public static boolean createChannel(Context context, NotificationManager manager, String channel,
                                    int channelName) {
        if (!supportsChannels()) return false;

        // An existing channel is returned as is, so the name and importance set below only take
        // effect the first time a channel id is created.
        if (manager.getNotificationChannel(channel) != null) return true;

        // Only the push channel gets default importance. The processing and sharing channels are
        // created at low importance.
        final boolean push = "push".equals(channel);
        NotificationChannel notificationChannel = new NotificationChannel(channel,
                context.getString(channelName), (push) ?
                NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);

        if(!push) {
            // For the silent channels, sound and vibration are turned off. A failure here is
            // printed and logged, and the channel is still created.
            try {
                notificationChannel.setSound(null, null);
                notificationChannel.enableVibration(false);

            } catch (Throwable throwable) {
                throwable.printStackTrace();
                AnalyticsHelper.logException(throwable);
            }
        }

        manager.createNotificationChannel(notificationChannel);
        return true;
    }

    public static class NotificationStatus {
        @SerializedName(value = "all")
        public final Boolean allEnabled;
        @SerializedName(value = "proc")
        public final Boolean processingEnabled;
        @SerializedName(value = "save")
        public final Boolean savingEnabled;
        @SerializedName(value = "push")
        public final Boolean pushEnabled;

        /**
         * A field stays null when its value can't be found: allEnabled when
         * Utils.canCheckNotificationsEnabled() is false, and a channel field on devices without
         * channels, with no manager, or when that channel's lookup throws. Each channel is read in
         * its own try so one failure leaves the others filled.
         */
        @SuppressLint("NewApi")
        public NotificationStatus(Context context) {
            Boolean allEnabled;
            Boolean processingEnabled = null;
            Boolean savingEnabled = null;
            Boolean pushEnabled = null;
            if (Utils.canCheckNotificationsEnabled()) {
                allEnabled = Boolean.valueOf(NotificationManagerCompat.from(context).areNotificationsEnabled());
            } else {
                allEnabled = null;
            }
            if (NotificationUtils.supportsChannels()) {
                // "notification" is the value of Context.NOTIFICATION_SERVICE.
                NotificationManager manager = (NotificationManager) context.getSystemService("notification");
                if (manager != null) {
                    try {
                        processingEnabled = NotificationUtils.NotificationStatus.getChannelEnabled(context, manager, "processing", R.string.processing_notification_channel);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        AnalyticsUtils.logException(throwable, context);
                    }
                    try {
                        savingEnabled = NotificationUtils.NotificationStatus.getChannelEnabled(context, manager, "saving_and_sharing", R.string.share_notification_channel);
                    } catch (Throwable throwable2) {
                        throwable2.printStackTrace();
                        AnalyticsUtils.logException(throwable2, context);
                    }
                    try {
                        pushEnabled = NotificationUtils.NotificationStatus.getChannelEnabled(context, manager, "push", R.string.push_notification_channel);
                    } catch (Throwable throwable3) {
                        throwable3.printStackTrace();
                        AnalyticsUtils.logException(throwable3, context);
                    }
                }
            }
            this.allEnabled = allEnabled;
            this.processingEnabled = processingEnabled;
            this.savingEnabled = savingEnabled;
            this.pushEnabled = pushEnabled;
        }

        /**
         * Returns null where channels are not supported or the channel can't be read back.
         * Importance 0 is IMPORTANCE_NONE, the blocked state, so importance 2 (low) gives TRUE and
         * 0 gives FALSE.
         */
        private static Boolean getChannelEnabled(Context context, NotificationManager manager, String channelName, int channelNameRes) {
            if (!NotificationUtils.createChannel(context, manager, channelName, channelNameRes)) {
                return null;
            }
            NotificationChannel notificationChannel = manager.getNotificationChannel(channelName);
            if (notificationChannel != null) {
                return Boolean.valueOf(notificationChannel.getImportance() != 0);
            }
            return null;
        }

        /**
         * Keys come from the SerializedName values, for example "all" and "proc". Gson leaves out
         * null fields by default, so unknown settings are omitted rather than written as null.
         */
        public final String toJson() {
            // Boolean fields are written through JsonUtils.BooleanToIntSerializer.
            return new GsonBuilder().registerTypeAdapter(Boolean.class, JsonUtils.BooleanToIntSerializer.getInstance()).create().toJson(this);
        }
    }
}
