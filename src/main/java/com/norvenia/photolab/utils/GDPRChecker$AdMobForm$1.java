/*
 * Listens to the AdMob consent form built by AdMobForm.show. The form is displayed once it has
 * loaded. When it closes, the result is stored as the consent status, and then either ad content
 * is refreshed or, if the user chose ad-free, the pro banner opens.
 */
package com.norvenia.photolab.utils;

import android.util.Log;

import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class GDPRChecker$AdMobForm$1 extends ConsentFormListener {
    final GDPRChecker.AdMobForm form;

    GDPRChecker$AdMobForm$1(GDPRChecker.AdMobForm adMobForm) {
        this.form = adMobForm;
    }

    @Override
    public void onConsentFormLoaded() {
        // Loading is asynchronous, so the conditions are rechecked here: a gone activity, a pro
        // user or the skip setting each suppress display.
        if (this.form.checker.getActivity() == null || BillingWrapper.isProStored(this.form.checker.appContext) || Settings.isGdprSkip(this.form.checker.appContext)) {
            return;
        }
        Log.i(GDPRChecker.TAG, "onConsentFormLoaded: showForm()");
        AnalyticsEvent.gdprFormShown(this.form.checker.appContext, false);
        this.form.consentForm.show();
    }

    @Override
    public void onConsentFormOpened() {
        Log.i(GDPRChecker.TAG, "onConsentFormOpened: ");
    }

    @Override
    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
        Log.i(GDPRChecker.TAG, "onConsentFormClosed " + consentStatus + "; userPrefersAdFree=" + userPrefersAdFree);
        // An ad-free choice is logged as "pay_for_ad_free" instead of the status name; a null
        // userPrefersAdFree counts as false.
        AnalyticsEvent.gdprFormClosed(this.form.checker.appContext, (userPrefersAdFree == null || !userPrefersAdFree.booleanValue()) ? GDPRChecker.statusName(consentStatus) : "pay_for_ad_free", false);
        // The status is saved on every close, before either branch runs.
        this.form.checker.consentInfo.setConsentStatus(consentStatus);
        if (userPrefersAdFree == null || !userPrefersAdFree.booleanValue()) {
            GDPRChecker.refreshAfterConsent(this.form.checker.appContext);
            return;
        }
        // The ad-free path does not refresh content; it only opens the pro banner, and only if the
        // activity is still alive.
        BaseActivity activity = this.form.checker.getActivity();
        if (activity != null) {
            activity.openProBanner("navbarbut");
        }
    }

    @Override
    public void onConsentFormError(String errorDescription) {
        Log.e(GDPRChecker.TAG, "onConsentFormError: " + errorDescription);
    }
}
