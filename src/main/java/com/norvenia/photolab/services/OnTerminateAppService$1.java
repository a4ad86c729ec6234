/*
 * Sends buffered analytics events directly through SendAnalyticsEventsService.sendEvents on a
 * separate thread started from onTaskRemoved. Any exception is printed and logged, not rethrown.
 */
package com.norvenia.photolab.services;

import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.ArrayList;

class OnTerminateAppService$1 implements Runnable {
    final OnTerminateAppService service;
    final ArrayList events;

    OnTerminateAppService$1(OnTerminateAppService service, ArrayList events) {
        this.service = service;
        this.events = events;
    }

    @Override
    public void run() {
        try {
            new StringBuilder().append(OnTerminateAppService.logTag).append(" API 8.0+, run Thread");
            SendAnalyticsEventsService.sendEvents(this.service, this.events);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            AnalyticsUtils.logException(throwable, this.service);
        }

    }
}
