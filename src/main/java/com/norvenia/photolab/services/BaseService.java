/*
 * Base for started services with the same class-loader handling and stop-on-task-removal as
 * BaseIntentService. startSessionService sends an intent tagged with service_action
 * Integer.MAX_VALUE - 1 and a session id, and isSessionAction recognises that tag.
 */
package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.photolab.utils.Utils;

public abstract class BaseService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(Utils.applyClassLoaderToIntent(this, intent), flags, startId);
    }

    protected static void startSessionService(Context context, double sessionId, Class<? extends BaseService> serviceClass) {
        // Only a service that is already running receives the session intent; a stopped one is
        // never started here.
        if (!Utils.isServiceRunning(context, serviceClass)) {
            return;
        }

        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("service_action", Integer.MAX_VALUE - 1);
        intent.putExtra("session_id", sessionId);

        Utils.startServiceSafely(context, intent);
    }

    protected static boolean isSessionAction(Bundle extras) {
        // The default of Integer.MAX_VALUE makes an intent without service_action read as not a
        // session action; extras must be non-null.
        return extras.getInt("service_action", Integer.MAX_VALUE) ==
                Integer.MAX_VALUE - 1;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
