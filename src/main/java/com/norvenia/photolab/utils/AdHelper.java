/*
 * Static ad helper that builds AdMob and publisher requests honoring the GDPR consent state, runs
 * one-time SDK setup, manages test devices and hands out a single preload manager. initAds posts
 * AdHelper$1, which reads the stored test flag and calls applyTestMode. That call either clears
 * the test devices or starts AdHelper$2 and caches the hashed Android ID in testDeviceId, which
 * both request builders read. getPreloadManager switches between a real AdPreloadManager and a
 * stub, based on Utils.ensureUnlocked.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.facebook.ads.AdSettings;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.norvenia.photolab.ads.AdPreloadManager;
import com.norvenia.photolab.stubs.AdPreloadManagerStub;
import com.norvenia.photolab.stubs.IAdPreloadManager;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class AdHelper {
    public static final String logTag = Utils.getTag(AdHelper.class);

    /**
     * Set before the setup runnable is posted, so repeat initAds calls return early; nothing here
     * resets it.
     */
    private static volatile boolean initialized;
    /**
     * Uppercase MD5 of the Android ID, or of "emulator". It is null when test mode is off and is
     * added as a test device by both request builders.
     */
    private static volatile String testDeviceId;

    private AdHelper() {

    }

    /**
     * @return request or null if ads are disabled
     */
    public static PublisherAdRequest createPublisherAdRequest(Context context) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        // Add your device id
        if (!Utils.isEmpty(testDeviceId)) {
            builder.addTestDevice(testDeviceId);
        }

        // Unknown consent returns null so no request is sent. Callers must handle that null.
        // Non-personalized consent adds the npa=1 extra to the AdMob adapter bundle.
        ConsentStatus consentStatus = GDPRChecker.getEffectiveConsentStatus(context);
        if (GDPRChecker.isUnknown(consentStatus)) return null;

        if (GDPRChecker.isNonPersonalized(consentStatus)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    /**
     * Same steps as createPublisherAdRequest for a standard AdRequest, including the null return
     * when consent is unknown.
     */
    public static AdRequest createAdRequest(Context context) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // Add your device id
        if (!Utils.isEmpty(testDeviceId)) {
            builder.addTestDevice(testDeviceId);
        }

        ConsentStatus consentStatus = GDPRChecker.getEffectiveConsentStatus(context);
        if (GDPRChecker.isUnknown(consentStatus)) return null;

        if (GDPRChecker.isNonPersonalized(consentStatus)) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    public static void initAds(final Activity activity) {
        if (initialized) {
            return;
        }
        initialized = true;

        // Only the application context is captured, so the posted runnable does not hold the
        // activity; it runs later on the main looper.
        final Context context = activity.getApplicationContext();
        new Handler(activity.getMainLooper()).post(new AdHelper$1(context));
    }

    static String getFacebookDeviceIdHash(Context context) {
        String facebookDeviceId = null;
        try {
            // The return value is ignored; the call is made before the FBAdPrefs preference is
            // read, and any exception leaves the result null.
            AdSettings.isTestMode(context);
            // adb shell cat /data/data/(your.app.package)/shared_prefs/FBAdPrefs.xml
            String hash = context.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE).getString("deviceIdHash", null);
            // An empty stored hash is normalized to null.
            facebookDeviceId = Utils.isEmpty(hash) ? null : hash;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return facebookDeviceId;
    }

    public static String getTestDeviceId(Context context) {
        // Computed lazily and cached in the static field; a null or empty result is recomputed on
        // the next call.
        if (Utils.isEmpty(testDeviceId)) {
            testDeviceId = computeDeviceId(context);
        }
        return testDeviceId;
    }

    private static String computeDeviceId(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver == null) {
                Log.e(logTag, "ContentResolver == null");
                return null;
            }

            String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
            // A missing ID, or a device name starting with "generic", hashes the fixed string
            // "emulator", so all such devices share one test ID.
            if (android_id == null || android.os.Build.DEVICE.startsWith("generic")) {
                android_id = "emulator";
            }

            String testDeviceId = Utils.md5(android_id);
            if (testDeviceId == null) {
                return null;
            }
            // Uppercased with a fixed locale, so the hex digits come out the same whatever the
            // device language.
            testDeviceId = testDeviceId.toUpperCase(Locale.US);
            return testDeviceId;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return null;
    }

    public static void applyTestMode(Context context, boolean enabled) {
        // Disabling clears the Facebook test devices and the cached ID, so later requests carry no
        // test device.
        if (!enabled) {
            AdSettings.clearTestDevices();
            testDeviceId = null;
            return;
        }

        // Enabling fetches the Facebook hash on the serial executor, while the AdMob test ID is
        // computed and cached on the calling thread.
        new AdHelper$2(context).executeOnExecutor(Utils.SERIAL_EXECUTOR, context.getApplicationContext());
        getTestDeviceId(context);
    }

    /**
     * After any getPreloadManager call, exactly one of preloadManagerStub and preloadManager is
     * non-null; they are swapped when the unlock state changes.
     */
    private static AdPreloadManagerStub preloadManagerStub;

    @SuppressLint("StaticFieldLeak")
    private static AdPreloadManager preloadManager;

    /**
     * Synchronized so concurrent callers share one instance. When unlocked, it returns the real
     * manager, creating it and dropping the stub on first use. When locked, it unregisters any
     * real manager from EventBus, drops it and returns a stub.
     */
    public static synchronized IAdPreloadManager getPreloadManager(Context context) {
        if (Utils.ensureUnlocked(context)) {
            if (preloadManager == null) {
                preloadManagerStub = null;
                preloadManager = new AdPreloadManager(context);
            }
            return preloadManager;
        } else {
            if (preloadManagerStub == null) {
                if (preloadManager != null) {
                    AdPreloadManager preloadManager = AdHelper.preloadManager;
                    EventBus.getDefault().unregister(preloadManager);
                    AdHelper.preloadManager = null;
                }

                preloadManagerStub = new AdPreloadManagerStub();
            }
            return preloadManagerStub;
        }
    }

    public static void noop() {
    }



    /**
     * Alias of getPreloadManager.
     */
    public static IAdPreloadManager getInstance(Context context) {
        return getPreloadManager(context);
    }

    /**
     * Alias of getPreloadManager.
     */
    public static IAdPreloadManager getAdPreloadManager(Context context) {
        return getPreloadManager(context);
    }

}
