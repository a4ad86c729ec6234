/*
 * Keeps the subscription state in encoded shared preferences and mirrors it in static fields.
 * After the first read or write in a process, isSubscribed answers from memory. Writers update the
 * caches and the stored values together, and isSubscribed fills empty caches from storage. A
 * recurring subscription counts until a stored expiry time, which updateSubscription sets fourteen
 * days ahead and which isSubscribed clamps to at most fourteen days ahead when it reads it. A
 * separate flag written by saveSubscriptionState counts as subscribed with no expiry.
 */
package com.norvenia.photolab.inapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.Date;

public class SecurityCache {

    // obfuscation constants
    private static final byte[] salt = new byte[] {};

    private static final String PREF_TOKEN = "PREF_TOKEN";

    private static final String PREF_SUBS_SKU = "PREF_SUBS_SKU";
    // now we have subcription.
    private static final String PREF_SUBSCRIBED = "PREF_SUBSCRIBED";

    // order_id
    private static final String PREF_ORDER_ID = "PREF_ORDER_ID";

    // Subscription validity period, 14 days
    private static final long OFFER = 1000L * 60 * 60 * 24 * 14;
    // Refresh threshold, 1 day
    private static final long REFRESH = 1000L * 60 * 60 * 24;

    private static final String validityTimestamp = "validityTimestamp";

    private static final String PREF_SUBS_LAST_PURCHASE_JSON = "PREF_SUBS_LAST_PURCHASE_JSON";

    private static final String lastQueryInventoryTimestamp = "lastQueryInventoryTimestamp";

    private static String subsSku;

    /**
     * A null cache means storage has not been read yet in this process. Once a cache is set, the
     * readers below no longer read storage.
     */
    private static Boolean subscribedCache;

    private static Long validityTimestampCache;

    /**
     * Builds a fresh encoder on every call, keyed with the app package name and the device
     * ANDROID_ID.
     */
    private static PreferenceObfuscator getPreferences(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return createPreferences(context,
                new AESObfuscator(salt, context.getPackageName(), android_id));

    }

    private static PreferenceObfuscator createPreferences(Context context, Obfuscator obfuscator) {
        SharedPreferences obfuscPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
        return new PreferenceObfuscator(obfuscPrefs, obfuscator);
    }

    /**
     * Writes the flag that isSubscribed treats as a subscription with no expiry. Setting the
     * validity cache to 0 keeps isSubscriptionValid false. PREF_SUBSCRIBED and the SKU are left
     * untouched.
     */
    public static void saveSubscriptionState(Context context, boolean subscribed, String uuid,
            String orderId) {

        subscribedCache = subscribed;
        validityTimestampCache = 0L;

        PreferenceObfuscator preferences = getPreferences(context);
        preferences.putString("", String.valueOf(subscribed));
        preferences.putString(PREF_TOKEN, uuid);
        preferences.putString(PREF_ORDER_ID, orderId);
        preferences.commit();

    }

    /**
     * The expiry is now plus OFFER when subscribed and 0 otherwise. Returns the SKU stored before
     * this call, or null if none was stored.
     */
    public static String updateSubscription(Context context, boolean subscribed, String sku,
            String uuid, String orderId) {

        long newValidityTimestamp = 0;

        if (subscribed) {
            newValidityTimestamp = System.currentTimeMillis() + SecurityCache.OFFER;
        }

        subscribedCache = subscribed;
        validityTimestampCache = newValidityTimestamp;
        subsSku = sku;

        PreferenceObfuscator preferences = getPreferences(context);
        String oldSubsSku = preferences.getString(PREF_SUBS_SKU, null);
        preferences.putString(PREF_SUBSCRIBED, String.valueOf(subscribed));
        preferences.putString(PREF_SUBS_SKU, sku);
        preferences.putString(SecurityCache.validityTimestamp,
                String.valueOf(newValidityTimestamp));
        preferences.putString(PREF_TOKEN, uuid);
        preferences.putString(PREF_ORDER_ID, orderId);
        preferences.commit();

        return oldSubsSku;

    }

    public static boolean isSubscribed(Context context) {
        // Once cached, the result is returned as is, so an expiry that passes later in the same
        // process is not re-checked here.
        if (SecurityCache.subscribedCache != null) return SecurityCache.subscribedCache;

        PreferenceObfuscator preferences = getPreferences(context);
        boolean isSubscribedOneTime = Boolean.parseBoolean(preferences.getString("", Boolean.toString(false)));
        boolean isSubscribed = false;

        // The no-expiry flag wins over the recurring subscription fields.
        if (isSubscribedOneTime) {
            subscribedCache = true;
            validityTimestampCache = 0L;
            return true;
        }

        SecurityCache.subsSku = preferences.getString(PREF_SUBS_SKU, null);
        isSubscribed = Boolean.parseBoolean(
                preferences.getString(PREF_SUBSCRIBED, Boolean.toString(false)));

        long newValidityTimestamp = 0L;

        // A missing expiry defaults to 0, which reads as expired. A stored expiry of now plus 20
        // days is rewritten as now plus 14 days and then counts as subscribed.
        if (isSubscribed) {
            try {
                String validityTimestampStr = String.valueOf(newValidityTimestamp);
                newValidityTimestamp = Long.parseLong(
                        preferences.getString(validityTimestamp, validityTimestampStr));

                if ((newValidityTimestamp - System.currentTimeMillis()) > OFFER) {
                    newValidityTimestamp = System.currentTimeMillis() + OFFER;
                    preferences.putString(validityTimestamp,
                            String.valueOf(newValidityTimestamp));
                    preferences.apply();
                }
                isSubscribed = newValidityTimestamp > System.currentTimeMillis();
                validityTimestampCache = newValidityTimestamp;
            } catch (Throwable e) {
                e.printStackTrace();
                isSubscribed = false;
            }
        }

        subscribedCache = isSubscribed;

        // Stays non-null after any load, so isSubscriptionValid does not trigger a second load.
        validityTimestampCache = validityTimestampCache == null ? 0L : validityTimestampCache;

        return isSubscribed;
    }

    /**
     * True only when an expiry is set and lies less than REFRESH ahead of now, including any time
     * already past. For example, an expiry at now plus 12 hours gives true, and one at now plus 3
     * days gives false.
     */
    public static boolean isSubscriptionValid(Context context) {
        if (SecurityCache.validityTimestampCache == null) isSubscribed(context);

        return SecurityCache.validityTimestampCache != null
                && SecurityCache.validityTimestampCache > 0
                && (SecurityCache.validityTimestampCache
                - System.currentTimeMillis()) < REFRESH;
    }

    public static void saveLastQueryInventoryTime(Context context) {
        PreferenceObfuscator preferences = getPreferences(context);
        preferences.putString(lastQueryInventoryTimestamp,
                String.valueOf(System.currentTimeMillis()));
        preferences.apply();
    }

    public static void saveLastPurchaseJson(Context context, String json) {
        PreferenceObfuscator preferences = getPreferences(context);
        preferences.putString(PREF_SUBS_LAST_PURCHASE_JSON, json);
        preferences.apply();
    }

    /**
     * A failure while reading or decoding returns null, the same as when nothing is stored.
     */
    public static String getLastPurchaseJson(Context context) {
        PreferenceObfuscator preferences = getPreferences(context);
        try {
            return preferences.getString(PREF_SUBS_LAST_PURCHASE_JSON, null);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null until updateSubscription runs or isSubscribed loads the recurring-subscription fields.
     */
    public static String getSubsSku() {
        return subsSku;
    }
}
