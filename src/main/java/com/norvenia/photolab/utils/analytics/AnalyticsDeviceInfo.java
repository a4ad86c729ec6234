/*
 * Keeps one shared snapshot of the analytics device info, adds the advertising id to it, and
 * rebuilds the snapshot whenever it no longer matches the device's current state. getInstance uses
 * double-checked locking on a volatile field. isUpToDate recomputes each changing value with the
 * base class helpers and compares it with the stored one. A new instance reuses the advertising id
 * of the previous instance when that id is set; otherwise a background thread fetches it and then,
 * under the class lock, stores it on the current instance and gives it to the analytics manager.
 */
package com.norvenia.photolab.utils.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.utils.Utils;

import java.util.LinkedHashMap;

public class AnalyticsDeviceInfo extends AnalyticsDeviceBasicInfo {

    public static final String TAG = Utils.getShortTag(AnalyticsDeviceInfo.class);

    private static volatile AnalyticsDeviceInfo instance;

    public String idfa;

    /**
     * The fast path reads the volatile field without locking, and the check is repeated inside the
     * lock so that two threads seeing a stale snapshot build only one new one. Each call runs
     * isUpToDate, which queries connectivity, configuration and preferences.
     */
    public static AnalyticsDeviceInfo getInstance(Context ctx) {
        AnalyticsDeviceInfo deviceInfo = instance;
        if (deviceInfo == null || !isUpToDate(deviceInfo, ctx)) {
            synchronized (AnalyticsDeviceInfo.class) {
                deviceInfo = instance;
                if (deviceInfo == null || !isUpToDate(deviceInfo, ctx)) {
                    deviceInfo = new AnalyticsDeviceInfo(ctx);
                    instance = deviceInfo;
                }
            }
        }
        return deviceInfo;
    }

    /**
     * Any difference makes getInstance build a new instance, for example a new session index, a
     * changed time zone or one more notification.
     */
    private static boolean isUpToDate(AnalyticsDeviceInfo info, Context ctx) {
        final Configuration configuration = ctx.getResources().getConfiguration();
        final SharedPreferences pref = getPreferences(ctx);
        return info.network.equals(getNetworkType(ctx))
                && info.country.equals(getCountry(configuration))
                && info.lang.equals(getLanguage(configuration))
                && info.androidId.equals(getAndroidId(ctx))
                && info.configId.equals(getConfigId(ctx))
                && info.sessionIndex.equals(getSessionIndex(ctx))
                && info.localTz.equals(getTimeZoneId())
                && info.aid.equals(Utils.getHashedDeviceId(ctx))
                && Utils.isObjectEqual(info.src, AnalyticsEvent.getSource(ctx))
                && Utils.isStringEqual(info.gender, AnalyticsDeviceInfo.getGender(pref))
                && Utils.isStringEqual(info.decrementedYear, AnalyticsDeviceInfo.getDecrementedYear(pref))
                && Utils.isStringEqual(info.notificationsCounter, AnalyticsDeviceInfo.getNotificationsCounter(pref));
    }

    /**
     * The base constructor takes the snapshot. idfa is copied from the current instance, or left
     * null while the background fetch runs.
     */
    private AnalyticsDeviceInfo(Context ctx) {
        super(ctx);
        idfa = fetchIdfa(ctx, true);
    }

    private AnalyticsDeviceInfo(Parcel in) {
        super(in);
        idfa = in.readString();
    }

    /**
     * With async true, it starts a thread that calls this method with async false and returns null
     * at once. With async false, it blocks on AdvertisingIdClient and returns the id, or an empty
     * string after any error.
     */
    private String fetchIdfa(final Context ctx, boolean async) {
        String idfaStatic = AnalyticsDeviceInfo.instance != null ? AnalyticsDeviceInfo.instance.idfa : null;
        if (idfaStatic != null) {
            return idfaStatic;
        }

        if (async) {
            try {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchIdfa(ctx, false);
                    }
                });
                thread.start();
            } catch (Throwable t) {
                Log.i(TAG, "updateIdfa", t);
            }
        } else {
            String idfa = "";
            try {
                // Blocking call, made from the background thread started above.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
                if (adInfo != null) {
                    idfa = adInfo.getId();
                    if (!TextUtils.isEmpty(idfa)) {
                        idfa = idfa.replace(' ', '_');
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "updateIdfa thread", t);
            }

            // Under the lock it checks again, so an id already stored by another fetch is kept.
            // Otherwise a non-empty id is also given to VMAnalyticManager, and the instance gets
            // the id even when it is empty; later snapshots then reuse the empty string instead of
            // fetching again.
            synchronized (AnalyticsDeviceInfo.class) {
                idfaStatic = AnalyticsDeviceInfo.instance != null ? AnalyticsDeviceInfo.instance.idfa : null;
                if (idfaStatic == null) {
                    VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(ctx);
                    if (!TextUtils.isEmpty(idfa)) {
                        VMAnalyticManager.idfa = idfa;
                        new StringBuilder().append("idfa got. Idfa = ").append(VMAnalyticManager.idfa);
                        manager.setParam("idfa", VMAnalyticManager.idfa);
                    }

                    // This writes to whichever instance is current at that moment, which may be a
                    // newer snapshot than the one that started the fetch.
                    AnalyticsDeviceInfo.instance.idfa = idfa;
                }
            }
            return idfa;
        }

        return null;
    }

    @Override
    protected final LinkedHashMap<String, String> fillParams(LinkedHashMap<String, String> map, Context context) {
        LinkedHashMap<String, String> map1 = super.fillParams(map, context);
        map.put("idfa", idfa);
        return map1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnalyticsDeviceInfo that = (AnalyticsDeviceInfo) o;

        return (idfa != null ? idfa.equals(that.idfa) : that.idfa == null)
                && super.equals(o);
    }

    public static final Creator<AnalyticsDeviceInfo> CREATOR = new Creator<AnalyticsDeviceInfo>() {
        @Override
        public AnalyticsDeviceInfo createFromParcel(Parcel in) {
            return new AnalyticsDeviceInfo(in);
        }

        @Override
        public AnalyticsDeviceInfo[] newArray(int size) {
            return new AnalyticsDeviceInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(idfa);
    }

    /**
     * Returns the current snapshot without checking whether it is stale and without creating one,
     * so it may be null.
     */
    static AnalyticsDeviceInfo peekInstance() {
        return instance;
    }

}
