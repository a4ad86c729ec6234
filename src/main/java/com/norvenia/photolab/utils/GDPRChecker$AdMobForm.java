package com.norvenia.photolab.utils;

import android.app.Dialog;
import android.util.Log;

import com.google.ads.consent.ConsentForm;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.lang.reflect.Field;
import java.net.URL;

/**
 * The form is built and loaded in show(), then displayed by the listener when loading finishes.
 */
class GDPRChecker$AdMobForm implements GDPRChecker$GDPRForm {
    ConsentForm consentForm;
    final GDPRChecker checker;
    private final boolean enabled;

    GDPRChecker$AdMobForm(GDPRChecker checker) {
        this.checker = checker;
        this.enabled = true;
    }

    @Override
    public final void show(final BaseActivity activity) {
        try {
            // Each call builds a new form with personalized, non-personalized and ad-free options,
            // replacing the previous reference.
            ConsentForm.Builder builder = new ConsentForm.Builder(activity, new URL("https://privacy.example/privacy")).withListener(new GDPRChecker$AdMobForm$1(this)).withPersonalizedAdsOption().withNonPersonalizedAdsOption();
            builder.withAdFreeOption();
            this.consentForm = builder.build();
            this.consentForm.load();
        } catch (Exception e) {
            Log.e(GDPRChecker.TAG, "initGDPR: ", e);
            AnalyticsUtils.logException(e, this.checker.appContext);
        }
    }

    @Override
    public final boolean dismiss2() {
        if (this.consentForm != null && this.consentForm.isShowing()) {
            try {
                // ConsentForm has no public dismiss, so its dialog is closed through reflection.
                Field field = ConsentForm.class.getDeclaredField("dialog");
                // The field is private, so reading it without this throws IllegalAccessException.
                field.setAccessible(true);
                ((Dialog) field.get(this.consentForm)).dismiss();
                return true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return false;
    }
}
