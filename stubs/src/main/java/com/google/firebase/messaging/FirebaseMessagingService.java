// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging): the project overrides
// onNewToken(String) and onMessageReceived. Without a push service on this machine no token arrives (onNewToken is
// never called) and no message is delivered; the hooks do nothing unless overridden.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A new registration token. */
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
