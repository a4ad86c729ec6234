package com.norvenia.photolab.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A bound Service that instantiates the authenticator
 * when started.
 */
public class AuthenticatorService extends Service {

    // Instance field that stores the authenticator object
    private StubAuthenticator authenticator;

    /**
     * onCreate runs before onBind, so the authenticator is already set when a binder is requested.
     */
    @Override
    public void onCreate() {
        // Create a new authenticator object
        authenticator = new StubAuthenticator(this);
    }

    /*
     * When the system binds to this Service to make the RPC call
     * return the authenticator's IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the authenticator's binder; it is created once per service instance.
        return authenticator.getIBinder();
    }
}
