package com.norvenia.photolab.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat$Builder;

import com.norvenia.aiportraits.R;
import com.norvenia.stickers.utils.AnalyticsHelper;

/**
 * Builders for three fixed channel ids: "processing", "saving_and_sharing" and "push".
 */
public class NotificationUtils {

    public static NotificationCompat$Builder createProcessingNotification(Context context) {
        return createBuilder(context, "processing",
                R.string.processing_notification_channel);
    }

    public static NotificationCompat$Builder createSharingNotification(Context context) {
        return createBuilder(context, "saving_and_sharing",
                R.string.share_notification_channel);
    }

    public static NotificationCompat$Builder createPushNotification(Context context) {
        return createBuilder(context, "push",
                R.string.push_notification_channel);
    }

    /**
     * The builder is tied to the channel id only when the channel exists or was just created.
     * Otherwise it uses the constructor that takes no channel.
     */
    private static NotificationCompat$Builder createBuilder(Context context, String channel,
                                                            int channelName) {
        //noinspection deprecation
        return ensureChannel(context, channel, channelName) ?
                new NotificationCompat$Builder(context, channel) : new NotificationCompat$Builder(
                context);
    }

    static boolean supportsChannels() {
        return Utils.isAtLeastOreo();
    }

    private static boolean ensureChannel(Context context, String channel, int channelName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no channel can be made, so the caller falls back to a
        // builder without a channel.
        if (manager == null) return false;
        return createChannel(context, manager, channel, channelName);
    }

    /**
     * Returns false only when channels are unsupported. Returns true when the channel already
     * existed or was created here.
     */
    public static boolean createChannel(Context context, NotificationManager manager, String channel,
                                    int channelName) {
        if (!supportsChannels()) return false;

        // An existing channel is left untouched, so changing the importance or sound settings
        // below only affects newly created channels.
        if (manager.getNotificationChannel(channel) != null) return true;

        // Only the push channel gets default importance and sound. The others are low importance,
        // silent, and have no vibration.
        final boolean push = "push".equals(channel);
        NotificationChannel notificationChannel = new NotificationChannel(channel,
                context.getString(channelName), (push) ?
                NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);

        if(!push) {
            // If disabling sound or vibration fails, the error is logged and the channel is still
            // created.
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
}
