// Stand-in for the Google consent SDK (com.google.android.ads.consent:consent-library), which no registry serves:
// the user's consent status, kept like the SDK keeps it, as JSON under "consent_string" in the shared preferences
// "mobileads_consent". There is no consent server here to place the request, so its location counts as unknown
// (isRequestLocationInEeaOrUnknown() is true unless a test device sets another debug geography) and an update
// answers with the stored status (UNKNOWN until the user chooses).
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class ConsentInformation {
    private static final String PREFS = "mobileads_consent";
    private static final String KEY = "consent_string";
    private static ConsentInformation instance;

    private final Context context;
    private final Set<String> testDevices = new LinkedHashSet<>();
    private DebugGeography debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;

    private ConsentInformation(Context appContext) {
        this.context = appContext;
    }

    /** One instance per application (a new one when the application changes, as between Robolectric tests). */
    public static synchronized ConsentInformation getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new ConsentInformation(appContext);
        }
        return instance;
    }

    public void addTestDevice(String deviceId) {
        testDevices.add(deviceId);
    }

    public void setDebugGeography(DebugGeography geography) {
        debugGeography = geography;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        save(getConsentStatus(), isRequestLocationInEeaOrUnknown());
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(status);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return debugGeography != DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA;
    }

    public synchronized ConsentStatus getConsentStatus() {
        String json = prefs().getString(KEY, null);
        if (json == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(new JSONObject(json).optString("consent_state", ConsentStatus.UNKNOWN.name()));
        } catch (JSONException | IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }

    public synchronized void setConsentStatus(ConsentStatus status) {
        save(status, isRequestLocationInEeaOrUnknown());
    }

    private synchronized void save(ConsentStatus status, boolean inEeaOrUnknown) {
        try {
            JSONObject json = new JSONObject();
            json.put("consent_state", status.name());
            json.put("is_request_in_eea_or_unknown", inEeaOrUnknown);
            prefs().edit().putString(KEY, json.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
