/*
 * Collects device, locale, network, install and profile details as strings and turns them into
 * analytics query parameters. The constructor takes a snapshot of most values from the Context,
 * its Configuration and a private SharedPreferences file named after TAG; the static helpers that
 * compute each value are also used elsewhere to test whether a snapshot is still current.
 * saveProfile, incrementNotificationsCounter and recordFirstEnterTime write profile data to that
 * file, and it is read back when an instance is built, except for the first-enter time, which
 * fillParams reads on every call. getDeviceParams puts the build and screen values first and the
 * fillParams values after them, and buildUrl, addParams, buildUri and addUriParams add that map to
 * a URL. Instances are passed through a Parcel, with every field written and read in the same
 * order.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.Utils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.HttpUrl;

@SuppressWarnings({"EmptyMethod", "UnusedParameters", "UnusedReturnValue"})
public class AnalyticsDeviceBasicInfo implements Parcelable {

    public static final String TAG = Utils.getShortTag(AnalyticsDeviceBasicInfo.class);
    // Spaces become underscores here, as in most of the string values in this class.
    final private static String APP_VERSION = "0.9.1".replace(' ', '_');
    final private static String VERSION_CODE = Integer.toString(15);
    // Avoids repeating the maker when the model name already starts with it: model X1 by maker M
    // gives M_X1, and model M X1 by maker M also gives M_X1.
    final private static String DEVICE = (Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : (Build.MANUFACTURER + '_' + Build.MODEL)).replace(' ', '_');
    final private static String OS_VERSION = Build.VERSION.RELEASE.replace(' ', '_');//4.4.2
    final private static String OS_VERSION_CODE = "" + Build.VERSION.SDK_INT;//16
    public final String country;
    public final String lang;
    public final String mccMnc;
    public final String locale;
    final String network;
    String androidId;
    String configId;
    String sessionIndex;
    protected String localTz;
    String aid;
    String src;
    String gender;
    String decrementedYear;
    String notificationsCounter;
    final String plid;
    // The screen and tablet values are stored and parcelled, but getDeviceParams reads its own
    // values fresh from the Context.
    private final String screenDensity;
    private final String screenWidth;
    private final String screenHeight;
    private final String isTablet;

    public AnalyticsDeviceBasicInfo(Context context) {
        Resources resources = context.getResources();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenDensity = String.valueOf(metrics.density);
        screenWidth = String.valueOf(metrics.widthPixels);
        screenHeight = String.valueOf(metrics.heightPixels);
        isTablet = isTabletFlag(context);

        plid = Utils.getPhotolabId(context);

        final Configuration configuration = resources.getConfiguration();

        country = getCountry(configuration);
        lang = getLanguage(configuration);
        mccMnc = getMccMnc(configuration);
        locale = getLocale(configuration);
        network = getNetworkType(context);
        androidId = getAndroidId(context);
        configId = getConfigId(context);
        sessionIndex = getSessionIndex(context);
        localTz = getTimeZoneId();
        aid = Utils.getHashedDeviceId(context);
        src = AnalyticsEvent.getSource(context);
        // Gender, decremented year and notification count come from the same preferences file that
        // saveProfile and incrementNotificationsCounter write to.
        final SharedPreferences preferences = getPreferences(context);
        gender = getGender(preferences);
        decrementedYear = getDecrementedYear(preferences);
        notificationsCounter = getNotificationsCounter(preferences);
    }

    // Reads the strings in exactly the order writeToParcel writes them. A new field must be added
    // to both at the same position, and subclasses read their own fields after these.
    protected AnalyticsDeviceBasicInfo(Parcel in) {
        screenDensity = in.readString();
        screenWidth = in.readString();
        screenHeight = in.readString();
        isTablet = in.readString();
        plid = in.readString();
        country = in.readString();
        lang = in.readString();
        network = in.readString();
        androidId = in.readString();
        configId = in.readString();
        sessionIndex = in.readString();
        localTz = in.readString();
        aid = in.readString();
        src = in.readString();
        gender = in.readString();
        decrementedYear = in.readString();
        notificationsCounter = in.readString();
        mccMnc = in.readString();
        locale = in.readString();
    }

    // Keeps the first five characters in lower case, so a device id ABCDEF123 gives abcde. A null
    // id, or one shorter than five characters, gives an empty string.
    protected static String getAndroidId(Context context) {
        final String deviceId = Utils.getDeviceId(context);
        return deviceId != null && deviceId.length() >= 5 ? deviceId.substring(0, 5).toLowerCase(Locale.US) : "";
    }

    // Reads the Configuration.locale field; an empty country stays empty.
    public static String getCountry(Configuration configuration) {
        return configuration.locale.getCountry().replace(' ', '_');
    }

    public static String getLanguage(Configuration configuration) {
        return configuration.locale.getLanguage().replace(' ', '_');
    }

    /**
     * Mobile country and network code, e.g. "310_260"; "0_0" when there is no SIM.
     */
    public static String getMccMnc(Configuration configuration) {
        return configuration.mcc + "_" + configuration.mnc;
    }

    /**
     * The configuration locale, e.g. "en_US".
     */
    public static String getLocale(Configuration configuration) {
        // String.valueOf turns a null locale into the text null.
        return String.valueOf(configuration.locale);
    }

    // A mobile network reports its subtype name with spaces turned into underscores, and Wi-Fi
    // reports wifi. Any other network type, no active network, a missing service, or any error
    // thrown along the way gives unknown; an error is logged first.
    protected static String getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm != null) {
                final NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null && info.isConnectedOrConnecting()) {
                    switch (info.getType()) {
                        case ConnectivityManager.TYPE_MOBILE:
                            return info.getSubtypeName().replace(' ', '_');
                        case ConnectivityManager.TYPE_WIFI:
                            return "wifi";
                    }
                }
            }
        } catch (Throwable t) {
            AnalyticsUtils.logException(t, context);
            t.printStackTrace();
        }
        return "unknown";
    }

    private static String isTabletFlag(Context context) {
        // Returns 0 when Utils.shouldHoldPortraitOrientation is true and 1 otherwise.
        return Utils.shouldHoldPortraitOrientation(context) ? "0" : "1";
    }

    protected static String getConfigId(Context context) {
        return SyncConfigService.getConfigVersion(context).replace(' ', '_');
    }

    // Falls back to an empty string when there is no default zone or its id is empty.
    protected static String getTimeZoneId() {
        TimeZone timeZone = TimeZone.getDefault();
        String timeZoneId = null;
        if (timeZone != null) {
            timeZoneId = timeZone.getID();
        }
        return Utils.isEmpty(timeZoneId) ? "" : timeZoneId;
    }

    // A missing session index becomes an empty string, so the field is not null.
    protected static String getSessionIndex(Context context) {
        final Integer index = AnalyticsEvent.getSessionIdxOrNull(context);
        return index != null ? String.valueOf(index) : "";
    }

    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(AnalyticsDeviceBasicInfo.TAG, Context.MODE_PRIVATE);
    }

    protected static String getGender(SharedPreferences preferences) {
        return preferences.getString("gender", "");
    }

    protected static String getDecrementedYear(SharedPreferences preferences) {
        return preferences.getString("decremented_year", "");
    }

    // A missing counter reads as 0 and gives the string 0.
    protected static String getNotificationsCounter(SharedPreferences preferences) {
        return Integer.toString(preferences.getInt("notifications_counter", 0));
    }

    // Stores the current time only when no value is saved yet; later calls find a value other than
    // -1 and leave it alone. fillParams uses this time to report how long ago it was stored.
    public static void recordFirstEnterTime(Context ctx) {
        SharedPreferences preferences = getPreferences(ctx);
        long time = preferences.getLong("first_enter_time", -1);

        if (time == -1) {
            time = System.currentTimeMillis();
            preferences.edit()
                    .putLong("first_enter_time", time)
                    .apply();
        }
    }

    // Takes the year after the last slash of the birthday and stores it minus 1905, so 12/05/2000
    // stores 95. A year of 1905 or less, an unparsable number or nothing after the slash stores no
    // year. The editor is applied only when the year or the gender differs from the stored value,
    // and the return value says whether anything was written.
    public static boolean saveProfile(Context ctx, Profile.Gender gender, String birthday) {
        SharedPreferences sPrefs = getPreferences(ctx);
        SharedPreferences.Editor editor = sPrefs.edit();

        boolean saved = false;

        if (birthday != null) {
            int position = birthday.lastIndexOf('/');
            if (position != -1 && birthday.length() > position + 1) {
                try {
                    int year = Integer.parseInt(birthday.substring(position + 1));
                    if (year > 1905) {
                        //1991 - >86;
                        //1905 - >0
                        year -= 1905;

                        // Comparing with the stored string skips writing a year that has not
                        // changed.
                        String perv = sPrefs.getString("decremented_year", null);
                        if (!Integer.toString(year).equals(perv)) {
                            editor.putString("decremented_year", Integer.toString(year));
                            saved = true;
                        }
                    }
                } catch (Throwable t) {
                    // A parse failure is logged, and the gender step still runs.
                    AnalyticsUtils.logException(t, ctx);
                    t.printStackTrace();
                }
            }
        }

        String genderStr = Profile.Gender.toString(gender);
        // The default is the string -1, so an unset preference differs from the new gender unless
        // Profile.Gender.toString returns that same text, and the first save then writes it.
        if (!Utils.isStringEqual(genderStr, sPrefs.getString("gender", Integer.toString(-1)))) {
            editor.putString("gender", genderStr);
            saved = true;
        }
        if (saved) {
            editor.apply();
        }

        return saved;
    }

    public static void incrementNotificationsCounter(Context ctx) {
        // A read-then-write increment saved with apply, on the same file that getPreferences
        // opens.
        SharedPreferences sPrefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int value = sPrefs.getInt("notifications_counter", 0);
        sPrefs.edit().putInt("notifications_counter", ++value).apply();
    }

    // Holds only the fillParams keys, without the build and screen values.
    public final LinkedHashMap<String, String> getParams(Context context) {
        return fillParams(new LinkedHashMap<String, String>(), context);
    }

    // Subclasses override this to add keys after these. The key names are fixed, and param2 to
    // param4 are left unset.
    protected LinkedHashMap<String, String> fillParams(LinkedHashMap<String, String> map, Context context) {
        map.put("country", country);
        map.put("lang", lang);
        map.put("network", network);
        map.put("android_id", androidId);
        map.put("config_id", configId);
        map.put("session_idx", sessionIndex);
        map.put("localtz", localTz);
        map.put("aid", aid);
        map.put("src", src);

        map.put("param0", gender);
        map.put("param1", decrementedYear);
        //2-4
        map.put("param5", notificationsCounter);
        // param6 is the number of milliseconds since the stored first-enter time, worked out on
        // each call: stored 1000 with now 61000 gives 60000. With no stored time it is 0.
        final long time = getPreferences(context).getLong("first_enter_time", -1);
        map.put("param6", Long.toString(time == -1 ? 0 : (System.currentTimeMillis() - time)));

        return map;
    }

    // Each call builds a new map and reads the screen metrics and photolab id afresh. It then
    // appends the fillParams keys, so in the LinkedHashMap order the device keys come first.
    public final LinkedHashMap<String, String> getDeviceParams(Context context) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("app_id", "17");
        map.put("app_version", AnalyticsDeviceBasicInfo.APP_VERSION);
        map.put("version_code", AnalyticsDeviceBasicInfo.VERSION_CODE);
        map.put("device", AnalyticsDeviceBasicInfo.DEVICE);
        map.put("os", "android");
        map.put("os_version", AnalyticsDeviceBasicInfo.OS_VERSION);
        map.put("os_version_code", AnalyticsDeviceBasicInfo.OS_VERSION_CODE);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        map.put("screen_density", String.valueOf(metrics.density));
        map.put("screen_w", String.valueOf(metrics.widthPixels));
        map.put("screen_h", String.valueOf(metrics.heightPixels));
        //tablet
        map.put("is_tablet", isTabletFlag(context));
        map.put("plid", Utils.getPhotolabId(context));

        return fillParams(map, context);
    }

    // Returns null when okhttp cannot parse the URL; otherwise returns a builder that already
    // carries the device parameters.
    public final HttpUrl.Builder buildUrl(Context context, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        addParams(context, urlBuilder);
        return urlBuilder;
    }

    // Each key is removed before it is added, so a URL that already has lang=de ends with a single
    // lang from this info. An error is logged, and the builder keeps whatever parameters were
    // added before it.
    public final void addParams(Context context, HttpUrl.Builder urlB) {
        try {
            for (Map.Entry<String, String> entry : getDeviceParams(context).entrySet()) {
                urlB.removeAllQueryParameters(entry.getKey());
                urlB.addQueryParameter(entry.getKey(), entry.getValue());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, context);
        }
    }

    // The query already in uriPartial is kept, and the device parameters are appended after it.
    public final Uri buildUri(Context context, Uri uriPartial) {
        return addUriParams(context, uriPartial.buildUpon()).build();
    }

    // Unlike addParams, this only appends, so a key already in the URI appears a second time. An
    // error is logged, and the builder is returned with the parameters added before it.
    public final Uri.Builder addUriParams(Context context, Uri.Builder urlBuilder) {
        try {
            for (Map.Entry<String, String> entry : getDeviceParams(context).entrySet()) {
                urlBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.logException(t, context);
        }
        return urlBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsDeviceBasicInfo that = (AnalyticsDeviceBasicInfo) o;
        return country.equals(that.country)
                && lang.equals(that.lang)
                && network.equals(that.network)
                && androidId.equals(that.androidId)
                && configId.equals(that.configId)
                && localTz.equals(that.localTz)
                && sessionIndex.equals(that.sessionIndex)
                && aid.equals(that.aid)
                && Utils.isObjectEqual(src, that.src)
                && gender.equals(that.gender)
                && decrementedYear.equals(that.decrementedYear)
                && notificationsCounter.equals(that.notificationsCounter);
    }

    public static final Creator<AnalyticsDeviceBasicInfo> CREATOR = new Creator<AnalyticsDeviceBasicInfo>() {
        @Override
        public AnalyticsDeviceBasicInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceBasicInfo(in);
        }

        @Override
        public AnalyticsDeviceBasicInfo[] newArray(int size) {
            return new AnalyticsDeviceBasicInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(screenDensity);
        dest.writeString(screenWidth);
        dest.writeString(screenHeight);
        dest.writeString(isTablet);
        dest.writeString(plid);
        dest.writeString(country);
        dest.writeString(lang);
        dest.writeString(network);
        dest.writeString(androidId);
        dest.writeString(configId);
        dest.writeString(sessionIndex);
        dest.writeString(localTz);
        dest.writeString(aid);
        dest.writeString(src);
        dest.writeString(gender);
        dest.writeString(decrementedYear);
        dest.writeString(notificationsCounter);
        dest.writeString(mccMnc);
        dest.writeString(locale);
    }
}
