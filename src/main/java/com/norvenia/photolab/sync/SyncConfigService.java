/*
 * Downloads the remote app config in a background IntentService, applies it to the database and
 * settings, and reports loading start and end over EventBus. startUpdate decides through
 * isUpdateNeeded whether the device MCC/MNC, locale or config age call for a refresh, posts
 * ConfigLoadingStartEvent and starts the service. onHandleIntent then runs fetchConfig and
 * downloadConfig and keeps their error and changed flag, which onDestroy posts in
 * ConfigLoadingEndEvent. Static volatile fields hold the last update time and device codes across
 * service instances, while SharedPreferences hold the test-URL flag and the stored config version.
 */
package com.norvenia.photolab.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.util.Pair;

import com.google.gson.JsonSyntaxException;
import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.DbImpl;
import com.norvenia.photolab.events.ConfigLoadingEndEvent;
import com.norvenia.photolab.events.ConfigLoadingStartEvent;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.config.Config;
import com.norvenia.photolab.models.config.Helper;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.WebBannerPreloaderService;
import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceBasicInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

public class SyncConfigService extends IntentService {
    static final String TAG = Utils.getTag(SyncConfigService.class);
    static final String KEY_PREF_TEST_CONFIG = "use_test_url";
    static final String KEY_PREF_CONFIG_VERSION = "config_version";

    public static final String DEFAULT_CONFIG_VERSION = "default";

    public static final String HEADER_CONFIG_ID = "config_id";

    static final String REMOTE_CONFIG_PREF = "remote_config";
    private static final String KEY_ACCEPT_ENCODING = "Accept-Encoding";

    private static final String EXTRA_CALLER = "caller";
    private static final String EXTRA_START_UPTIME_MILLIS = "start_uptime_millis";

    /**
     * Wall-clock time of the last attempt, in milliseconds; with 0, isUpdateNeeded compares
     * against the max age alone, so an update is due once that age has passed since the epoch.
     */
    private static volatile long sLastConfigUpdatedTime = 0;
    /**
     * Only a successful 200 download stores real device codes here; other outcomes store null, so
     * the next isUpdateNeeded compares null with the current values.
     */
    private static volatile String sLastDeviceLC;
    private static volatile String sLastDeviceMCCMNC;

    /**
     * Per-instance results written by onHandleIntent and read in onDestroy; when several intents
     * run before destruction, the last stored values win.
     */
    private Throwable mError;
    private volatile boolean mConfigChanged = false;

    public SyncConfigService() {
        super("SyncConfigService");
    }

    /**
     * Returns true when the service is already running or an update is due and the device is
     * online, even if sendConfigLoadingStartEvent is false and nothing is started; returns false
     * only after starting the web banner preloader.
     */
    public static boolean startUpdate(Context context, boolean sendConfigLoadingStartEvent, String caller) {
        if (Utils.isServiceRunning(context, SyncConfigService.class)) {
            return true;
        }
        if (isUpdateNeeded(context) && Utils.isOnline(context)) {
            String message = "Start update config: sLastConfigUpdatedTime = " + sLastConfigUpdatedTime + "; caller = " + caller;
            if (sendConfigLoadingStartEvent) {
                EventBus.getDefault().post(new ConfigLoadingStartEvent());
                Intent intent = new Intent(context, SyncConfigService.class);
                // The request time is stored so that the download time budget also counts the time
                // the intent waits in the queue.
                intent.putExtra(EXTRA_START_UPTIME_MILLIS, SystemClock.uptimeMillis());
                intent.putExtra(EXTRA_CALLER, caller);
                Utils.startServiceSafe(context, intent);
            }
            return true;
        }
        WebBannerPreloaderService.startIfNeeded(context);
        return false;
    }

    public static boolean isUseTestUrl(Context context) {
        return context.getSharedPreferences(REMOTE_CONFIG_PREF, 0)
                .getBoolean(KEY_PREF_TEST_CONFIG, false);
    }

    public static void setUseTestUrl(Context context, boolean value) {
        context.getSharedPreferences(REMOTE_CONFIG_PREF, 0)
                .edit().putBoolean(KEY_PREF_TEST_CONFIG, value).apply();
    }

    /**
     * Clearing the time makes the age check in isUpdateNeeded pass on its next call.
     */
    public static void resetLastConfigUpdatedTime() {
        sLastConfigUpdatedTime = 0;
    }

    private static void setLastUpdated(String deviceMCCMNC, String deviceLC) {
        sLastConfigUpdatedTime = System.currentTimeMillis();
        sLastDeviceMCCMNC = deviceMCCMNC;
        sLastDeviceLC = deviceLC;
    }

    public static String getConfigVersion(Context context) {
        return context.getSharedPreferences(REMOTE_CONFIG_PREF, 0)
                .getString(KEY_PREF_CONFIG_VERSION, DEFAULT_CONFIG_VERSION);
    }

    /**
     * A null config or null rules store DEFAULT_CONFIG_VERSION, which makes the next download skip
     * the HEAD check.
     */
    public static void setConfigVersion(Context context, Config config) {
        saveConfigVersion(context, config != null && config.rules != null ? config.rules.version : null);
    }

    private static void saveConfigVersion(Context context, String configVersion) {
        if (configVersion == null) {
            configVersion = DEFAULT_CONFIG_VERSION;
        }
        context.getSharedPreferences(REMOTE_CONFIG_PREF, 0).edit()
                .putString(KEY_PREF_CONFIG_VERSION, configVersion).apply();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            Log.e(TAG, "onHandleIntent: intent is NULL");
            return;
        }

        final String caller = intent.getStringExtra(EXTRA_CALLER);
        // If the extra is missing, the budget starts now.
        final long start = intent.getLongExtra(EXTRA_START_UPTIME_MILLIS, SystemClock.uptimeMillis());
        Pair<Throwable, Boolean> ret = fetchConfig(this, caller, start);
        // A null result means no update was needed; a null second value keeps the previous
        // mConfigChanged.
        if (ret != null) {
            if (ret.second != null) {
                mConfigChanged = ret.second;
            }
            mError = ret.first;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the ConfigLoadingStartEvent posted in startUpdate and reports the last stored
        // error.
        EventBus.getDefault().post(new ConfigLoadingEndEvent(mError, mConfigChanged));
    }

    /**
     * A change in MCC/MNC or locale forces an update; otherwise the max age decides, e.g. last
     * update 1,000,000 ms plus a max age of 3,600,000 gives 4,600,000, so a call at 4,599,999
     * returns false.
     */
    private static boolean isUpdateNeeded(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        if (!Utils.stringsEqual(sLastDeviceMCCMNC, AnalyticsDeviceBasicInfo.getMccMnc(configuration)) ||
                !Utils.stringsEqual(sLastDeviceLC, AnalyticsDeviceBasicInfo.getLocale(configuration))) {
            return true;
        }

        final long nextUpdateTime = sLastConfigUpdatedTime + Settings.getConfigMaxAgeMillis(context);
        return System.currentTimeMillis() >= nextUpdateTime;
    }

    /**
     * Runs synchronously on the calling thread and returns null when no update is due; in both
     * paths the web banner preloader is started afterwards.
     */
    static Pair<Throwable, Boolean> fetchConfig(Context context, String caller, Long start) {
        context = context.getApplicationContext();
        if (!isUpdateNeeded(context)) {
            WebBannerPreloaderService.startIfNeeded(context);
            return null;
        }

        final long started = start != null ? start : SystemClock.uptimeMillis();
        Pair<Throwable, Boolean> ret = downloadConfig(context, caller, started);

        WebBannerPreloaderService.startIfNeeded(context);
        return ret;
    }

    private static Pair<Throwable, Boolean> downloadConfig(Context context, String caller, long start) {

        SharedPreferences pref = context.getSharedPreferences(REMOTE_CONFIG_PREF, 0);
        String currentConfigVersion = pref.getString(KEY_PREF_CONFIG_VERSION, DEFAULT_CONFIG_VERSION);
        String newConfigVersion = null;

        // With a default version or an empty database, the HEAD check is skipped and a full GET is
        // forced with the longer budget.
        boolean longDownloadDelay = Constants.isDefaultConfig(currentConfigVersion) || DbImpl.isEmpty(context);
        // Total budget measured from start, e.g. 22000 with 3000 ms already spent leaves 19000 ms
        // for the GET.
        long timeoutMillis = longDownloadDelay ? 22000 : 11000;
        boolean startConfigDownloading = longDownloadDelay;
        // true while a failure belongs to the HEAD check stage
        boolean isHead = false;
        // Stays -1 in analytics when the failure happens before a GET response code is read.
        Integer code = -1;
        String description = null;
        try {
            AnalyticsDeviceInfo info = AnalyticsDeviceInfo.getInstance(context);
            HttpUrl downloadUrl = info.buildUrl(context, Constants.getConfigUrl(context)).build();
            if (!longDownloadDelay) {
                isHead = true;
                Response response = null;
                try {
                    AnalyticsEvent.configRequestStart(context, true);
                    // The HEAD check uses its own fixed 4000 ms connect and read timeouts,
                    // separate from the overall budget.
                    OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getClient(), 4000, 4000);
                    Request request = new Request.Builder()
                            .url(downloadUrl)
                            .method("HEAD", null)
                            .build();
                    Call call = client.newCall(request);
                    response = call.execute();

                    newConfigVersion = response.header(HEADER_CONFIG_ID);
                    // The GET runs only when the header is present and differs from the stored
                    // version; a missing header skips the download.
                    startConfigDownloading |= newConfigVersion != null && !newConfigVersion.equals(currentConfigVersion);

                    AnalyticsEvent.configRequestSuccess(context, true, newConfigVersion, response.code());

                } finally {
                    Utils.closeSilently(response);
                }
            }

            if (longDownloadDelay || startConfigDownloading) {
                isHead = false;
                Response response = null;
                TimeoutThread timeoutThread = null;
                try {
                    AnalyticsEvent.configRequestStart(context, false);
                    long uptimeLeft = timeoutMillis - (SystemClock.uptimeMillis() - start);
                    // Example: with uptimeLeft 19000, the connect timeout is capped at 4000 and
                    // the read timeout is 19000.
                    long connectTimeout = Math.min(4000, uptimeLeft);
                    long readTimeout = uptimeLeft;
                    OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getClient(), connectTimeout, readTimeout);
                    Request request = new Request.Builder()
                            .url(downloadUrl)
                            .header(KEY_ACCEPT_ENCODING, "gzip")
                            .method("GET", null)
                            .build();
                    Call call = client.newCall(request);
                    response = call.execute();
                    // Once this deadline passes, TimeoutThread closes the response, which breaks
                    // off a slow body read.
                    long deadline = start + timeoutMillis;
                    timeoutThread = new TimeoutThread(response, deadline);
                    timeoutThread.start();

                    code = response.code();
                    if (code == 200) {
                        newConfigVersion = response.header(HEADER_CONFIG_ID);
                        InputStreamReader contentReader = null;
                        InputStream inputStream = null;
                        InputStream srcStream = null;
                        ResponseBody body = null;
                        Config config;
                        Settings settings;
                        try {
                            String encoding = response.header("Content-Encoding");

                            body = response.body();
                            srcStream = body.byteStream();
                            // Only identity and gzip encodings are accepted; any other encoding
                            // ends in the generic failure path.
                            if (encoding == null || "identity".equalsIgnoreCase(encoding)) {
                                inputStream = srcStream;
                            } else if ("gzip".equalsIgnoreCase(encoding)) {
                                inputStream = new GZIPInputStream(srcStream);
                            } else {
                                throw new RuntimeException("unsupported content-encoding: " + encoding);
                            }
                            contentReader = new InputStreamReader(inputStream);
                            config = Helper.getGson().fromJson(contentReader, Config.class);
                            settings = config.settings;
                        } catch (JsonSyntaxException | IOException e) {
                            // A parse or read error after the deadline is reported as a timeout,
                            // because it was most likely caused by TimeoutThread closing the
                            // stream.
                            throw deadline < SystemClock.uptimeMillis() ? new IOException("timeout", e) : e;
                        } finally {
                            Utils.closeSilently(contentReader);
                            Utils.closeSilently(inputStream);
                            Utils.closeSilently(srcStream);
                            Utils.closeSilently(body);
                        }

                        DbHelper dbHelper = new DbHelper(context);
                        // Stops the timer once the body has been read, so the database and
                        // settings work below can run past the deadline.
                        timeoutThread.interrupt();
                        // The version and update time are saved only after the database and
                        // settings writes, so a failure there keeps the old version and the next
                        // HEAD check triggers the download again.
                        dbHelper.replaceConfig(config);
                        Settings.edit(context, config, settings);
                        settings.preloadBadges(context);
                        WebBannerPreloaderService.onConfigUpdated(context);
                        saveConfigVersion(context, newConfigVersion);
                        setLastUpdated(info.mccMnc, info.locale);
                        DbHelper.notifyChanges(dbHelper.context.getContentResolver());
                        FeedLoader.notifyFeedChanged(dbHelper.context);

                        isHead = false;
                        AnalyticsEvent.configRequestSuccess(context, false, newConfigVersion, code);
                        String message = "Config updated: old = " + currentConfigVersion + "; new = " + newConfigVersion;

                        // The second value true sets mConfigChanged in the service.
                        return Pair.create(null, true);
                    } else if (code == 204 || code == 304) {
                        // config is not changed
                        setLastUpdated(null, null);
                        return Pair.create(null, null);
                    } else {
                        String message = "server response:" + code;
                        Log.e(TAG, message);
                        // Caught below, where its code and description are passed to analytics.
                        throw new HttpException(code, response.message());
                    }
                } finally {
                    // Interrupting cuts the thread's sleep short in every exit path, so it never
                    // closes a response after this method has returned.
                    if (timeoutThread != null && timeoutThread.getState() != Thread.State.TERMINATED) {
                        timeoutThread.interrupt();
                    }
                    Utils.closeSilently(response);
                }
            }

            // Reached when the HEAD version matches the stored one, so badges are preloaded from
            // the settings already stored.
            String message = "Skip update config: current = " + currentConfigVersion + "; new = " + newConfigVersion;
            Settings settings = Settings.get(context);
            settings.preloadBadges(context);
        } catch (Throwable t) {
            if (t instanceof HttpException) {
                HttpException he = (HttpException) t;
                code = he.code;
                description = he.description;
            } else {
                description = t.toString();
            }
            long duration = SystemClock.uptimeMillis() - start;
            // isHead reports whether the failure happened during the HEAD stage or the GET stage.
            AnalyticsEvent.configRequestFailed(context, isHead, duration, code, description);
            Log.e(TAG, "Exception: current = " + currentConfigVersion + "; new = " + newConfigVersion, t);

            // Failures also count as an attempt, so the age check delays retries, while the
            // cleared device codes still let isUpdateNeeded trigger one on the next call.
            setLastUpdated(null, null);

            return Pair.create(t, null);
        }

        setLastUpdated(null, null);

        return Pair.create(null, null);
    }

    // Closes the response once the deadline passes, unless interrupted first.
    static class TimeoutThread extends Thread {
        private final Response mResponse;
        private final long mDeadline;

        public TimeoutThread(Response response, long deadline) {
            mResponse = response;
            mDeadline = deadline;
        }

        @Override
        public void run() {
            if (isInterrupted()) {
                return;
            }

            final long sleepTimeout = mDeadline - SystemClock.uptimeMillis();
            if (sleepTimeout > 0) {
                // SystemClock.sleep does not throw on interrupt but restores the interrupt flag
                // when it returns, so the check below still sees an interrupt that arrived during
                // the sleep.
                SystemClock.sleep(sleepTimeout);
            }

            if (isInterrupted()) {
                return;
            }

            String tag = TAG;
            Utils.closeSilently(mResponse);
        }
    }

}
