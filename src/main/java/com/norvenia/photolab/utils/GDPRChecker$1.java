/*
 * Handles the answer to requestConsent's consent info update. It reports the status and location
 * to analytics, then either refreshes ad-dependent content or shows the checker's consent form.
 */
package com.norvenia.photolab.utils;

import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentStatus;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class GDPRChecker$1 implements ConsentInfoUpdateListener {
    final GDPRChecker checker;
    /**
     * Whether a consent string was already stored when the request began; when true, a result that
     * needs no prompt skips the refresh.
     */
    final boolean skipReload;

    GDPRChecker$1(GDPRChecker checker, boolean skipReload) {
        this.checker = checker;
        this.skipReload = skipReload;
    }

    @Override
    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
        boolean isEeaOrUnknownLocation = this.checker.consentInfo.isRequestLocationInEeaOrUnknown();
        AnalyticsEvent.gdprConsentInfoUpdated(this.checker.appContext, GDPRChecker.statusName(consentStatus), isEeaOrUnknownLocation, this.checker.customLaunch);
        Log.d(GDPRChecker.TAG, "User's consent status successfully updated: " + consentStatus + "; isEeaOrUnknownLocation=" + isEeaOrUnknownLocation);
        // The form is shown only for EEA or unknown locations, and only when the checker is forced
        // or the status is UNKNOWN. For example, an EEA user with PERSONALIZED and forced false
        // takes the refresh branch.
        if (!isEeaOrUnknownLocation || !(this.checker.forced || GDPRChecker.isUnknown(consentStatus))) {
            if (!this.skipReload) {
                GDPRChecker.refreshAfterConsent(this.checker.appContext);
            }
        } else {
            BaseActivity activity = this.checker.getActivity();
            // No form is shown for a destroyed activity or a stored pro user.
            if (activity != null && !BillingWrapper.isProStored(activity)) {
                this.checker.form.show(activity);
            }
        }
    }

    @Override
    public void onFailedToUpdateConsentInfo(String errorDescription) {
        // A failure is only logged: no refresh happens and no form is shown.
        Log.e(GDPRChecker.TAG, "onFailedToUpdateConsentInfo: " + errorDescription);
    }
}
