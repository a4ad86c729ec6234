/*
 * Receives connection results. Code 0 marks setup as succeeded and runs the queued runnable if the
 * client still exists; other codes go to analytics and, unless setupListener handles them, to an
 * error dialog. A disconnect clears setupSucceeded so the next runWhenReady reconnects.
 */
package com.norvenia.photolab.inapp;

import com.android.billingclient.api.BillingClientStateListener;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class SetupStateListener implements BillingClientStateListener {
    final BillingWrapper wrapper;
    final Runnable setupRunnable;

    SetupStateListener(BillingWrapper wrapper, Runnable setupRunnable) {
        this.wrapper = wrapper;
        this.setupRunnable = setupRunnable;
    }

    @Override // BillingClientStateListener
    public final void a(int bcResponseCode) {
        // Returning early for a dead activity also leaves lastSetupResponseCode unchanged.
        if (Utils.isActivityDead(wrapper.activity)) {
            return;
        }
        if (bcResponseCode == 0) {
            wrapper.setupSucceeded = true;
            // A disposed wrapper has a null client, so a queued request is dropped instead of
            // running against it.
            if (wrapper.billingClient != null && setupRunnable != null) {
                setupRunnable.run();
            }
        } else {
            String errorReason = BillingWrapper.describeResponseCode(bcResponseCode);
            AnalyticsEvent.billingError(wrapper.activity, BillingWrapper.describeResponseCode(bcResponseCode), SecurityCache.getSubsSku());
            if (wrapper.setupListener != null && !wrapper.setupListener.onSetupError(errorReason)) {
                wrapper.showErrorDialog(wrapper.activity.getString(R.string.inapp_problem_setting_billing, errorReason));
            }
        }
        wrapper.lastSetupResponseCode = bcResponseCode;
    }

    @Override // BillingClientStateListener
    public final void a() {
        wrapper.setupSucceeded = false;
    }
}
