package com.norvenia.photolab;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's clock jumps ahead when a thread sleeps, so a watchdog thread that sleeps until a
 * deadline (SyncConfigService's download timeout) fires at once. With this shadow a sleep waits
 * in real time, as on a device, and ends early when the thread is interrupted, keeping the flag.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class WaitingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
