/*
 * Runs after a successful connection: when a restore was requested, it starts an inventory query
 * if none has run yet or the last one is more than six hours (21,600,000 ms of uptime) old, then
 * calls setupListener.
 */
package com.norvenia.photolab.inapp;

import android.os.SystemClock;

class SetupCompletionRunnable implements Runnable {
    final BillingWrapper wrapper;
    final boolean restoreRequested;

    SetupCompletionRunnable(BillingWrapper billingWrapper, boolean restore) {
        this.wrapper = billingWrapper;
        this.restoreRequested = restore;
    }

    @Override
    public void run() {
        if (restoreRequested && (BillingWrapper.lastInventoryQueryTime == 0 ||
                SystemClock.uptimeMillis() - BillingWrapper.lastInventoryQueryTime > (1000 * 60 * 60 * 6))) {
            wrapper.queryInventoryAsync();
        }
        if (wrapper.setupListener != null) {
            wrapper.setupListener.onSetupFinished(wrapper);
        }
    }
}
