/*
 * Runs on each system sync in two independent phases. First, if the FCM token has expired, it
 * requests a new one and waits up to 10 seconds. Then, depending on AnalyticsWrapper, it either
 * only checks the config version or resets the config update time and starts a config update. Each
 * phase has its own try block, so a token failure does not stop the config step.
 */
package com.norvenia.photolab.sync;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = Utils.getShortTag(SyncAdapter.class);

    public SyncAdapter(Context context) {
        // Passing true for autoInitialize lets the framework mark the account syncable when its
        // syncable state is not yet set.
        super(context, true);
    }

    @SuppressLint({"CommitPrefEdits", "Assert"})
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Context context = getContext();

        //check FCM token
        try {
            long timestamp = Utils.getTokenTimestamp(context);
            boolean expired = Utils.isTokenExpired(timestamp);
            if(expired) {
                // The latch blocks this sync thread until the callback counts down. If the token
                // never arrives, the await times out after 10 seconds and sync goes on.
                CountDownLatch latch = new CountDownLatch(1);
                Utils.requestFcmToken(context, new Utils.FcmTokenCallback() {
                    @Override
                    public boolean onTokenReceived(String token) {
                        Utils.onFcmTokenReceived(context, token, false, AnalyticsEvent.FcmTokenFrom.Sync);
                        latch.countDown();
                        return false;
                    }
                });

                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (Throwable e) {
                    Log.e(TAG, "await refreshFcmToken", e);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        try {
            AnalyticsWrapper wrapper = AnalyticsWrapper.getInstance(context);
            // When the wrapper does not ask for a config update on sync, only the version check
            // runs, and its result is ignored.
            if(!wrapper.shouldUpdateConfigOnSync()) {
                CheckNewConfigService.checkNewConfig(context);
                return;
            }

            SyncConfigService.resetLastConfigUpdatedTime();
            // startUpdate receives true only outside test builds. Only in test builds, and only
            // when startUpdate returns true, is the config also fetched directly here.
            if(SyncConfigService.startUpdate(context, !Utils.isTestBuild(), TAG) && Utils.isTestBuild()){
                SyncConfigService.fetchConfig(context, TAG, null);
            }
        } catch(Throwable t) {
            AnalyticsUtils.logException(t, context);
            t.printStackTrace();
        }
    }
}
