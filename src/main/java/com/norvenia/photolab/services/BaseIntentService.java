/*
 * Base for intent services that runs Utils.applyClassLoaderToIntent on each incoming intent before
 * IntentService queues it, and stops the service when its task is removed.
 */
package com.norvenia.photolab.services;

import android.app.IntentService;
import android.content.Intent;

import com.norvenia.photolab.utils.Utils;

public abstract class BaseIntentService extends IntentService {
    public BaseIntentService(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(Utils.applyClassLoaderToIntent(this, intent), flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
