package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.analytics.vmanalytics.VMNorveniaAnalyticProvider;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Process-wide entry to analytics: events go through the {@link VMAnalyticManager} to the
 * {@link VMNorveniaAnalyticProvider}, which queues them and sends them in batches through
 * {@link #sendRequest}. It also follows activity starts and stops to report foreground and
 * background transitions and screen times. User properties are kept in the preferences named TAG.
 */
public class AnalyticsWrapper implements VMNorveniaAnalyticProvider.IVMAnalyticsUtils, Application.ActivityLifecycleCallbacks {

    public static final String TAG = Utils.getTag(AnalyticsWrapper.class);

    private static final int TIMEOUT_MS = 15000;
    private static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    private static volatile AnalyticsWrapper instance;
    private static volatile boolean sessionIdxDisabled;
    private static final HashMap<String, ContentUniqueFetcher> uniqueFetchers = new HashMap<>();

    final Context context;
    final VMAnalyticManager manager;
    public final VMNorveniaAnalyticProvider norveniaProvider;
    public final EventBuffer eventBuffer = new EventBuffer();
    /**
     * User properties set through setUserProperty, also sent as common params.
     */
    public final LinkedHashMap<String, String> storedParams = new LinkedHashMap<>();

    private int startedActivities;
    private volatile boolean sessionActive;
    private volatile boolean sessionStarted;
    private volatile boolean deviceParamsSet;
    private String resumedActivity;
    private long resumedAt;

    private AnalyticsWrapper(Context context) {
        this.context = context.getApplicationContext();
        this.norveniaProvider = new VMNorveniaAnalyticProvider(this.context, this);
        this.manager = new VMAnalyticManager(null, norveniaProvider);

        SharedPreferences prefs = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        for (String key : prefs.getAll().keySet()) {
            String value = prefs.getString(key, null);
            storedParams.put(key, value);
            manager.setParam(key, value);
        }
        // Events saved while offline are queued again.
        for (IVMAnalyticProvider.VMEvent event : VMAnalyticManager.takeSavedEvents(this.context, "VMNorveniaAnalyticProv")) {
            norveniaProvider.logEvent(event, false);
        }
        if (this.context instanceof Application) {
            ((Application) this.context).registerActivityLifecycleCallbacks(this);
        }
    }

    public static AnalyticsWrapper getInstance(Context context) {
        AnalyticsWrapper wrapper = instance;
        if (wrapper == null) {
            synchronized (AnalyticsWrapper.class) {
                wrapper = instance;
                if (wrapper == null) {
                    wrapper = new AnalyticsWrapper(context);
                    instance = wrapper;
                }
            }
        }
        return wrapper;
    }

    public static AnalyticsWrapper get(Context context) {
        return getInstance(context);
    }

    public static VMAnalyticManager getAnalyticManager(Context context) {
        return getInstance(context).manager;
    }

    public static boolean isSessionIdxDisabled() {
        return sessionIdxDisabled;
    }

    /**
     * The ids already reported by the views collector with this name, kept for the process.
     */
    public static ContentUniqueFetcher getUniqueFetcher(String name) {
        synchronized (uniqueFetchers) {
            ContentUniqueFetcher fetcher = uniqueFetchers.get(name);
            if (fetcher == null) {
                fetcher = new ContentUniqueFetcher();
                uniqueFetchers.put(name, fetcher);
            }
            return fetcher;
        }
    }

    public void trackEvent(String name, EventParams params) {
        trackEvent(name, params, false, false);
    }

    /**
     * @param sync      send the queue now instead of waiting for the flush interval
     * @param important queue the event at once and try to send it right away
     */
    public void trackEvent(String name, EventParams params, boolean sync, boolean important) {
        if (!deviceParamsSet) {
            updateDeviceParams();
        }
        manager.logEvent(name, params, important);
        if (sync) {
            norveniaProvider.trySendEvents(true, false);
        }
    }

    /**
     * Device params are taken once and again on each return to the foreground, not per event:
     * events with equal common params share one request.
     */
    private void updateDeviceParams() {
        try {
            manager.setParams(AnalyticsDeviceInfo.getInstance(context).getDeviceParams(context));
            deviceParamsSet = true;
        } catch (Throwable t) {
            Log.e(TAG, "device params", t);
        }
    }

    public void setUserProperty(String name, Object value) {
        String str = value == null ? null : String.valueOf(value);
        synchronized (storedParams) {
            if (str == null) {
                storedParams.remove(name);
            } else {
                storedParams.put(name, str);
            }
        }
        manager.setParam(name, str);
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        (str == null ? editor.remove(name) : editor.putString(name, str)).apply();
    }

    /**
     * True while at least one activity is started.
     */
    public synchronized boolean isActive() {
        return startedActivities > 0;
    }

    /**
     * True once an activity has been started in this process.
     */
    public boolean isSessionStarted() {
        return sessionStarted;
    }

    /**
     * True when the next return to the foreground starts a new session: the app is in the
     * background and was left more than 30 minutes ago.
     */
    public boolean isNewSession() {
        if (isActive()) return false;
        long lastActiveTime = context.getSharedPreferences("VMNorveniaAnalyticProv", Context.MODE_PRIVATE)
                .getLong("prefs_session_time", -1);
        return lastActiveTime != -1 && System.currentTimeMillis() - lastActiveTime > SESSION_TIMEOUT_MS;
    }

    /**
     * A sync run fetches the config only while the app is in the foreground; in the background it
     * only checks for a new version.
     */
    public boolean shouldUpdateConfigOnSync() {
        return isActive();
    }

    // IVMAnalyticsUtils

    @Override
    public int getFlushIntervalSeconds() {
        try {
            return Settings.get(context).analyticsFlushSeconds;
        } catch (Throwable t) {
            Log.e(TAG, "getFlushIntervalSeconds", t);
            return 10;
        }
    }

    @Override
    public boolean isHttps() {
        return true;
    }

    @Override
    public boolean isConnected() {
        return Utils.isOnline(context);
    }

    /**
     * GETs the batch URL, after the server setting has adjusted it. Any status other than 2xx
     * throws, so the batch stays queued.
     */
    @Override
    public boolean sendRequest(String requestUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Utils.adjustUrlScheme(context, escapeUrl(requestUrl))).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new HttpException(code, connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            while (in.read(buffer) != -1) {
                // drain the body so the connection can be reused
            }
            in.close();
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Percent-encodes the characters a URI may not hold as they are: the brackets of the batch
     * keys (event[0]), spaces and other non-URI characters in raw param values, and a % that
     * starts no %XX escape. Existing %XX escapes are kept.
     */
    static String escapeUrl(String url) {
        StringBuilder sb = new StringBuilder(url.length() + 32);
        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            boolean escape = c == '%' && (i + 2 >= bytes.length
                    || Character.digit(bytes[i + 1], 16) < 0 || Character.digit(bytes[i + 2], 16) < 0);
            if (escape || c <= 0x20 || c >= 0x7f || "[]\"<>{}|\\^`".indexOf(c) >= 0) {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean isSessionActive() {
        return sessionActive;
    }

    @Override
    public void endSession() {
        if (!isActive()) {
            sessionActive = false;
        }
    }

    @Override
    public synchronized void resetTimers() {
        resumedActivity = null;
        resumedAt = 0L;
    }

    // ActivityLifecycleCallbacks

    @Override
    public void onActivityStarted(Activity activity) {
        boolean becameActive;
        synchronized (this) {
            becameActive = startedActivities++ == 0;
        }
        if (becameActive) {
            sessionStarted = true;
            sessionActive = true;
            updateDeviceParams();
            AnalyticsEvent.trackAppBecomeActive(activity, activity.getClass().getName());
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        boolean wentBackground;
        synchronized (this) {
            if (startedActivities > 0) startedActivities--;
            wentBackground = startedActivities == 0;
        }
        if (wentBackground) {
            AnalyticsEvent.trackAppEnterBackground(activity, activity.getClass().getName());
        }
    }

    /**
     * Reports the time spent on the previously resumed screen when the next one comes up.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        String previous;
        long millis;
        synchronized (this) {
            previous = resumedActivity;
            millis = SystemClock.elapsedRealtime() - resumedAt;
            resumedActivity = activity.getClass().getName();
            resumedAt = SystemClock.elapsedRealtime();
        }
        if (previous != null && !previous.equals(resumedActivity)) {
            AnalyticsEvent.trackActivity(activity, previous, resumedActivity, millis);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Hands out the queued events, emptying the queue, so they can be sent from elsewhere when the
     * app task is removed.
     */
    public final class EventBuffer {
        public ArrayList<IVMAnalyticProvider.EventWithNum> getEvents() {
            return norveniaProvider.drainEvents();
        }
    }
}
