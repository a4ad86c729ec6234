/*
 * Takes a batch of analytics events handed over through an intent, adds them to the shared
 * provider from AnalyticsWrapper, and then either tries to send them right away or saves the
 * important ones for later, depending on connectivity.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum;
import com.norvenia.analytics.vmanalytics.VMNorveniaAnalyticProvider;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.ArrayList;

public class SendAnalyticsEventsService extends BaseIntentService {
    public static final String TAG = Utils.getTag(SendAnalyticsEventsService.class);

    public SendAnalyticsEventsService() {
        super(TAG);
    }

    /**
     * The list travels as a parcelable extra under "extra_events", the same key onHandleIntent
     * reads.
     */
    public static void start(Context context, ArrayList<EventWithNum> events) {
        final Intent intent = new Intent(context, SendAnalyticsEventsService.class);
        intent.putParcelableArrayListExtra("extra_events", events);

        Utils.startServiceSafely(context, intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            ArrayList<EventWithNum> events = intent.getParcelableArrayListExtra("extra_events");
            sendEvents(this, events);
        }
    }

    /**
     * Package-visible and static, so the same path can run without going through the service. A
     * null or empty list returns before the provider is looked up. Events are queued first and
     * then either sent now (online) or saved through saveImportantEvents (offline).
     */
    static void sendEvents(Context context, ArrayList<EventWithNum> events) {
        if (Utils.isEmpty(events)) {
            return;
        }

        final VMNorveniaAnalyticProvider provider = AnalyticsWrapper.getInstance(context).norveniaProvider;
        for (EventWithNum num : events) {
            provider.addEventWithNum(num);
        }

        if (Utils.isOnline(context)) {
            provider.trySendEvents(false, true);
        } else {
            provider.saveImportantEvents();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // intentionally skips the base implementation
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
