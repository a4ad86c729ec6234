/*
 * Drives the ad consent check for one activity. requestConsent asks the consent SDK for an update;
 * the update listener then decides whether to refresh ad-dependent content or show a form, and the
 * form's own listener stores the user's choice. The checker holds the state both listeners read:
 * the application context, a weak activity reference and the chosen form, which is either the
 * SDK's AdMob form or a custom dialog fragment. Static helpers read and write the consent status
 * without a checker, and every status change made here ends in refreshAfterConsent, so ads,
 * database observers and the feed are reloaded.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.consent.DebugGeography;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.lang.ref.WeakReference;
import java.util.Locale;
import android.app.Dialog;
import com.google.ads.consent.ConsentForm;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import java.lang.reflect.Field;
import java.net.URL;
import com.norvenia.photolab.fragments.GDPRCustomDialogFragment;

public class GDPRChecker {
    static final String TAG = Utils.getTag(GDPRChecker.class);
    final ConsentInformation consentInfo;
    public final GDPRChecker.GDPRForm form;
    final Context appContext;
    private final WeakReference<BaseActivity> activityRef;
    /**
     * When true, the update listener shows the form in EEA or unknown locations even if the status
     * is already known.
     */
    final boolean forced;
    private final String[] publisherIds;
    final boolean customLaunch;

    public GDPRChecker(BaseActivity activity, boolean forced) {
        // A forced check never uses the custom launch, so forced checks always get the AdMob form.
        customLaunch = !forced && Settings.isGdprCustomLaunchType(activity);
        this.activityRef = new WeakReference<>(activity);
        // The application context is kept for longer-lived work while the activity is held weakly,
        // so the checker does not keep a finished activity alive.
        this.appContext = activity.getApplicationContext();
        this.publisherIds = new String[]{"pub-0000000000000000"};
        this.forced = forced;
        this.consentInfo = getConsentInformation(this.appContext);
        this.form = customLaunch ? new GDPRChecker.CustomForm(this) : new GDPRChecker.AdMobForm(this);
    }

    public final void requestConsent() {
        AnalyticsEvent.gdprCheckStarted(appContext, customLaunch);

        // Read before the update starts, so it reflects whether a consent string existed from an
        // earlier run, not anything this request writes.
        final boolean skipReload = hasConsentString(appContext);

        consentInfo.requestConsentInfoUpdate(publisherIds, new GDPRChecker$1(this, skipReload));
    }

    final BaseActivity getActivity() {
        BaseActivity activity = activityRef.get();
        // Callers get null both when the activity was collected and when it is destroyed, and must
        // check for null before showing UI.
        return (activity != null && !Utils.isActivityDestroyed(activity)) ? activity : null;
    }

    /**
     * @return True if the consent information indicates the user is in the European Economic Area
     * (EEA) or their location is unknown.
     */
    public static boolean isInEeaOrUnknown(final Context context) {
        ConsentInformation information = getConsentInformation(context);
        return information.isRequestLocationInEeaOrUnknown();
    }

    static boolean isNonPersonalized(ConsentStatus status) {
        return status == ConsentStatus.NON_PERSONALIZED;
    }

    static boolean isUnknown(ConsentStatus status) {
        return status == ConsentStatus.UNKNOWN;
    }

    /**
     * Returns null when the skip setting is on, or when the location is outside the EEA and a
     * consent string is stored; otherwise it returns the SDK status. For example, a non-EEA user
     * with no stored string still gets the status, which may be UNKNOWN.
     */
    static ConsentStatus getEffectiveConsentStatus(final Context context) {
        if (Settings.isGdprSkip(context)) {
            return null;
        }
        ConsentInformation information = getConsentInformation(context);
        boolean isEeaOrUnknownLocation = information.isRequestLocationInEeaOrUnknown()
                || !hasConsentString(context);
        ConsentStatus consentStatus = information.getConsentStatus();
        Log.d(TAG, "getConsentStatus: " + consentStatus + "; isEeaOrUnknownLocation=" + isEeaOrUnknownLocation);
        return isEeaOrUnknownLocation ? consentStatus : null;
    }

    /**
     * @see ConsentInformation#getConsentStatus()
     */
    public static ConsentStatus getConsentStatus(final Context context) {
        ConsentInformation information = getConsentInformation(context);
        return information.getConsentStatus();
    }

    public static void setConsentStatus(final Context context,
                                        ConsentStatus consentStatus) {
        ConsentInformation information = getConsentInformation(context);
        information.setConsentStatus(consentStatus);
        // Setting the status reloads ad-dependent content right away.
        refreshAfterConsent(context);
    }

    private static boolean hasConsentString(final Context context) {
        // Mode 0 is MODE_PRIVATE; a missing key yields null, which the emptiness check then
        // receives.
        SharedPreferences prefs = context.getSharedPreferences("mobileads_consent", 0);
        return !Utils.isEmpty(prefs.getString("consent_string", null));
    }

    private static ConsentInformation getConsentInformation(final Context context) {
        ConsentInformation information = ConsentInformation.getInstance(context);
        // In test-URL mode, every lookup through this helper registers the test device and forces
        // EEA geography, so consent flows behave as in the EEA whatever the real location.
        if (SyncConfigService.isUseTestUrl(context)) {
            information.addTestDevice(AdHelper.getTestDeviceId(context));
            information.setDebugGeography(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        }
        return information;
    }

    static void refreshAfterConsent(Context context) {
        // The fetcher may not exist yet, in which case only the change notifications run; clearing
        // the fail counts lets ad loading retry after a consent change.
        AdCellFetcher fetcher = AdCellFetcher.getInstance();
        if (fetcher != null) fetcher.clearFailCounts();
        DbHelper.notifyChanges(context.getContentResolver());
        FeedLoader.notifyFeedChanged(context);
    }

    public static String statusName(ConsentStatus status) {
        // Locale.US keeps the lower-casing independent of the device locale, so NON_PERSONALIZED
        // becomes "non_personalized"; null maps to null.
        return status == null ? null : status.name().toLowerCase(Locale.US);
    }

    /**
     * Common contract of both consent forms. dismiss() reports whether a form was actually closed.
     */
    public interface GDPRForm {
        boolean dismiss();

        void show(BaseActivity baseActivity);
    }

    static class AdMobForm implements GDPRChecker.GDPRForm {
        ConsentForm consentForm;
        final GDPRChecker checker;
        private final boolean enabled;

        AdMobForm(GDPRChecker checker) {
            this.checker = checker;
            this.enabled = true;
        }

        @Override
        public final void show(final BaseActivity activity) {
            try {
                // A new form is built and loaded on each call; it is displayed later in the
                // listener's onConsentFormLoaded, not here.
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
        public final boolean dismiss() {
            // Returns false when no form was built, when it is not showing, or when the reflective
            // dismiss throws.
            if (this.consentForm != null && this.consentForm.isShowing()) {
                try {
                    // ConsentForm has no public dismiss, so its dialog is closed through reflection.
                    Field field = ConsentForm.class.getDeclaredField("dialog");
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

    static class CustomForm implements GDPRChecker.GDPRForm {
        final GDPRChecker checker;

        CustomForm(GDPRChecker checker) {
            this.checker = checker;
        }

        @Override
        public final void show(BaseActivity activity) {
            // Unlike the AdMob form, this one is shown at once, without a load step.
            AnalyticsEvent.gdprFormShown(activity, true);
            GDPRCustomDialogFragment.show(activity);
        }

        @Override
        public final boolean dismiss() {
            BaseActivity activity = this.checker.getActivity();
            // False when the activity is gone; otherwise the result is whatever dismissIfShown
            // reports.
            return activity != null && GDPRCustomDialogFragment.dismissIfShown(activity);
        }
    }
}
