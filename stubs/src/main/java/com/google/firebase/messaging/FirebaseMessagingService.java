// Stand-in for Firebase Cloud Messaging's service (com.google.firebase:firebase-messaging): the project overrides
// its minified member a(String) (onNewToken), which no published version has. Without a push service on this
// machine no token arrives (a(String) is never called) and no message is delivered; the hooks do nothing unless
// overridden.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** onNewToken(token): a new registration token. */
    public void a(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
