/*
 * Creates the sync adapter once per process, in a static field shared by all instances of this
 * service, and returns the adapter's binder to each client that binds.
 */
package com.norvenia.photolab.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the sync adapter and returns its binder.
 */
public class SyncService extends Service {

    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    @Override
    public void onCreate() {
        // Double-checked locking keeps the adapter a single instance even if onCreate runs more
        // than once.
        if (syncAdapter == null) {
            synchronized (lock) {
                if (syncAdapter == null) {
                    syncAdapter = new SyncAdapter(getApplicationContext());
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

}
