/*
 * Turns a name and EventParams into a VMEvent and fans it out to each registered provider. Common
 * params live in a map guarded by its own monitor: the setters change it, and logEvent snapshots
 * it under the same lock and then appends a timestamp. A separate static helper drains events that
 * a provider left in SharedPreferences.
 */
package com.norvenia.analytics.vmanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.VMEvent;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds events from a name and {@link EventParams}, stamps them with the common params (device
 * params, idfa, timestamp) and hands them to its providers.
 */
public class VMAnalyticManager {
    private static final String TAG = "VMAnalyticManager";

    /**
     * Advertising id, set once it is known; sent with every batch.
     */
    public static volatile String idfa;

    /**
     * Static, so it becomes true once any manager is constructed; every constructor sets it and
     * nothing here clears it.
     */
    private static volatile boolean initialized;

    private final LinkedHashMap<String, String> commonParams = new LinkedHashMap<>();
    private final List<IVMAnalyticProvider> providers;

    public VMAnalyticManager(Map<String, String> commonParams, IVMAnalyticProvider... providers) {
        if (commonParams != null) {
            // Copied, so later changes to the caller's map do not reach this manager; null values
            // copied here are skipped by logEvent.
            this.commonParams.putAll(commonParams);
        }
        this.providers = new ArrayList<>();
        Collections.addAll(this.providers, providers);
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getIdfa() {
        // Read once into a local so the null check and the return see the same value of the
        // volatile field.
        String value = idfa;
        return value == null ? "" : value;
    }

    /**
     * Sets a common param sent with every later event; a null value removes it.
     */
    public void setParam(String name, String value) {
        synchronized (commonParams) {
            if (value == null) {
                commonParams.remove(name);
            } else {
                commonParams.put(name, value);
            }
        }
    }

    public void setParams(Map<String, String> params) {
        synchronized (commonParams) {
            // The whole loop holds the lock (setParam re-enters it), so logEvent never snapshots a
            // half-applied batch; null values remove their keys.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                setParam(entry.getKey(), entry.getValue());
            }
        }
    }

    public Map<String, String> getParams() {
        synchronized (commonParams) {
            // Returns a copy, so callers can iterate it without holding the lock.
            return new LinkedHashMap<>(commonParams);
        }
    }

    public void logEvent(String name, EventParams params, boolean important) {
        List<Param> eventParams = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.values.entrySet()) {
                eventParams.add(new Param(entry.getKey(), entry.getValue()));
            }
        }
        List<Param> common = new ArrayList<>();
        synchronized (commonParams) {
            for (Map.Entry<String, String> entry : commonParams.entrySet()) {
                if (entry.getValue() != null) {
                    common.add(new Param(entry.getKey(), entry.getValue()));
                }
            }
        }
        // Added after the common params, in whole seconds: 1700000000123 ms becomes "1700000000".
        common.add(new Param("timestamp", Long.toString(System.currentTimeMillis() / 1000L)));
        VMEvent event = new VMEvent(name, eventParams, common);
        for (IVMAnalyticProvider provider : providers) {
            try {
                // A provider that throws is logged and skipped, so the remaining providers still
                // get the event.
                provider.logEvent(event, important);
            } catch (Throwable t) {
                Log.e(TAG, "logEvent " + name, t);
            }
        }
    }

    /**
     * Returns and removes the events a provider saved in its preferences (key
     * prefs_important_events) when they could not be sent.
     */
    public static List<VMEvent> takeSavedEvents(Context context, String prefsName) {
        List<VMEvent> events = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String json = prefs.getString("prefs_important_events", null);
        if (TextUtils.isEmpty(json)) {
            return events;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // A parse error stops the loop but keeps the events read so far. The key is
                // removed either way, so the same entry is not returned twice.
                events.add(VMEvent.fromJson(array.getJSONObject(i)));
            }
        } catch (Throwable t) {
            Log.e(TAG, "takeSavedEvents", t);
        }
        prefs.edit().remove("prefs_important_events").apply();
        return events;
    }

    public static final class Param {
        public final String name;
        public final String value;

        public Param(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
