/*
 * A service whose real work happens in onTaskRemoved, when the app's task is removed. It takes the
 * buffered analytics events and sends them. Before Oreo, or when analytics is not active, it
 * delegates to SendAnalyticsEventsService.start. Otherwise it sends them on a thread of its own,
 * waiting at most four seconds. The service stops itself in every case.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.ArrayList;

public class OnTerminateAppService extends BaseService {

    public static final String logTag = Utils.getTag(OnTerminateAppService.class);

    public static void launch(Context context) {
        Utils.startService(context, new Intent(context, OnTerminateAppService.class));
    }

    public OnTerminateAppService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        new StringBuilder().append(logTag).append(" started");
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new StringBuilder().append(logTag).append(" destroyed");
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        new StringBuilder().append(logTag).append(".onTaskRemoved start with ").append(String.valueOf(rootIntent));

        try {
            final ArrayList<IVMAnalyticProvider.EventWithNum> events = AnalyticsWrapper.get(this).eventBuffer.getEvents();
            final int length = events.size();

            new StringBuilder().append(logTag).append(" ").append(length).append(" events received");

            if (length > 0) {
                // The separate thread is used only on Oreo and newer while analytics reports
                // active; every other case starts the sending service.
                if (!Utils.isOreoOrNewer() || !AnalyticsWrapper.get(this).isActive()) {
                    SendAnalyticsEventsService.start(this, events);
                } else {
                    new StringBuilder().append(logTag).append(" API 8.0+, startService not allowed. Start Thread with 4s timeout");
                    Thread sendAnalyticsThread = null;
                    try {
                        sendAnalyticsThread = new Thread(new OnTerminateAppService$1(this, events));
                        sendAnalyticsThread.start();
                        // onTaskRemoved runs on the main thread, so this waits there for at most
                        // 4000 ms.
                        sendAnalyticsThread.join(4000); //join(0) - forever
                        new StringBuilder().append(logTag).append(" API 8.0+, Thread finished successful");
                    } finally {
                        try {
                            // A thread still running after the timeout is interrupted, so sending
                            // may be cut short.
                            if(sendAnalyticsThread != null && sendAnalyticsThread.isAlive()) {
                                sendAnalyticsThread.interrupt();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, this);
        } finally {
            // This is in finally, so the service stops even if reading the event buffer throws.
            stopSelf();
        }

        new StringBuilder().append(logTag).append(".onTaskRemoved end");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
