/*
 * Exposes a content URI for sync-state change notifications and a check on whether a sticker sync
 * is running. That check reads the is_syncing flag from the stick_sync preferences.
 */
package com.norvenia.stickers.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.norvenia.stickers.utils.Utils;

public class SyncStickerService extends IntentService {

    public static final Uri SYNC_STATE_CHANGED_URI =
            Utils.getContentUri("sync_state_changed");

    public SyncStickerService() {
        super("SyncService");
    }

    /**
     * Returns false when the flag has never been written. Mode 0 opens the preferences as private
     * to the app.
     */
    public static boolean isSyncing(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("stick_sync", 0);
        return preferences.getBoolean("is_syncing", false);
    }

    public static void startSync() {
    }

    public static void stopSync() {

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = getApplicationContext();
    }
}
