/*
 * Compares the server's config version with the stored one and resets the last config update time
 * when they differ. startCheck runs the check on the IntentService worker thread, and SyncAdapter
 * calls checkNewConfig directly on the sync thread. The check sends only a HEAD request and reads
 * its config_id header; it never downloads the config itself.
 */
package com.norvenia.photolab.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.norvenia.photolab.utils.OkHttpUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckNewConfigService extends IntentService {
    private static final String TAG = Utils.getShortTag(CheckNewConfigService.class);

    public static void startCheck(Context context) {
        Intent intent = new Intent(context, CheckNewConfigService.class);
        Utils.startServiceSafely(context, intent);
    }

    public CheckNewConfigService() {
        super("CheckNewConfigService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        checkNewConfig(getApplicationContext());
    }

    public static boolean checkNewConfig(Context context) {
        String current = SyncConfigService.getConfigVersion(context);
        // Returns early, without any request, when no version is stored or the stored one starts
        // with "default".
        if(Constants.isDefaultConfig(current)) {
            return false;
        }

        Response response = null;
        String configVersion = null;
        try {
            AnalyticsEvent.configCheckStarted(context, true);

            HttpUrl url = AnalyticsDeviceInfo.getInstance(context).buildUrl(context, Constants.getConfigUrl(context)).build();

            // Two 4000 ms timeouts bound the blocking execute() below, which runs on the calling
            // thread.
            OkHttpClient client = OkHttpUtils.withTimeouts(OkHttpUtils.getDefaultClient(),
                    4000L,
                    4000L);

            Request request = new Request.Builder()
                    .url(url)
                    .method("HEAD", null)
                    .build();

            Call call = client.newCall(request);
            response = call.execute();

            // A missing header gives null, which never equals the non-null stored version, so it
            // also resets the update time.
            configVersion = response.header("config_id");

            AnalyticsEvent.configCheckFinished(context, true, configVersion, response.code());

            if(!current.equals(configVersion)) {
                SyncConfigService.resetLastConfigUpdatedTime();
            }
        } catch(Throwable t) {
            AnalyticsUtils.logException(t, context);
            //force reset config
            Log.e(TAG, "Exception: Force setConfigExpired() current = " +
                    current + "; new = " + configVersion, t);
            SyncConfigService.resetLastConfigUpdatedTime();
        } finally {
            Utils.closeResponse(response);
        }
        // Every path returns false, whatever the check found.
        return false;
    }
}
