package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

/**
 * Snapshot of notification settings, serialized with short keys. Each field is null when it could
 * not be determined.
 */
public class NotificationUtils$NotificationStatus {
    @SerializedName(a = "all")
    public final Boolean allEnabled;
    @SerializedName(a = "proc")
    public final Boolean processingEnabled;
    @SerializedName(a = "save")
    public final Boolean savingEnabled;
    @SerializedName(a = "push")
    public final Boolean pushEnabled;

    @SuppressLint("NewApi")
    public NotificationUtils$NotificationStatus(Context context) {
        Boolean allEnabled;
        Boolean processingEnabled = null;
        Boolean savingEnabled = null;
        Boolean pushEnabled = null;
        // allEnabled stays null where the platform cannot report it.
        if (Utils.canCheckNotificationsEnabled()) {
            allEnabled = Boolean.valueOf(NotificationManagerCompat.a(context).b());
        } else {
            allEnabled = null;
        }
        // The channel fields stay null before channels exist or when there is no
        // NotificationManager.
        if (NotificationUtils.supportsChannels()) {
            NotificationManager manager = (NotificationManager) context.getSystemService("notification");
            if (manager != null) {
                // Each channel is read in its own try block, so one failure leaves the other
                // fields intact.
                try {
                    processingEnabled = NotificationUtils$NotificationStatus.getChannelEnabled(context, manager, "processing", R.string.processing_notification_channel);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    AnalyticsUtils.logException(throwable, context);
                }
                try {
                    savingEnabled = NotificationUtils$NotificationStatus.getChannelEnabled(context, manager, "saving_and_sharing", R.string.share_notification_channel);
                } catch (Throwable throwable2) {
                    throwable2.printStackTrace();
                    AnalyticsUtils.logException(throwable2, context);
                }
                try {
                    pushEnabled = NotificationUtils$NotificationStatus.getChannelEnabled(context, manager, "push", R.string.push_notification_channel);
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
     * Creates a missing channel first, so reading the status also registers the channel. A channel
     * counts as enabled unless its importance is 0 (IMPORTANCE_NONE).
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

    public final String toJson() {
        // Boolean fields are written through JsonUtils$BooleanToIntSerializer.
        return new GsonBuilder().a(Boolean.class, JsonUtils$BooleanToIntSerializer.getInstance()).a().a(this);
    }
}
