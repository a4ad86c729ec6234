package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Process;

import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.sync.SyncService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * Periodic config sync: the app's start creates the sync account and lets it sync
 * automatically; a sync the system runs through the manifest's sync adapter starts
 * SyncConfigService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaitingSystemClock.class)
public class ConfigSyncAccountTest {

    /**
     * The content authority that sync settings are read under and startSync is called with; it is
     * a different string from the account type.
     */
    private static final String AUTHORITY = "com.norvenia.aiportraits.photolab";

    @Rule
    public final StandInServer server = new StandInServer();

    @Test
    public void syncAccountSyncStartsConfigSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = AppHost.launch().get();
        AppHost.settle(activity, null, 3000, 60000);

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.norvenia.aiportraits");
        // A start that added the account twice would fail here as well as one that added none.
        assertEquals(1, accounts.length);
        // getIsSyncable gives a positive value for syncable, 0 for not syncable and a negative
        // value while unknown.
        assertTrue(ContentResolver.getIsSyncable(accounts[0], AUTHORITY) > 0);
        assertTrue(ContentResolver.getSyncAutomatically(accounts[0], AUTHORITY));

        // The system binds the manifest's sync adapter service and starts a sync through its binder.
        ResolveInfo adapter = app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), 0).get(0);
        assertEquals(SyncService.class.getName(), adapter.serviceInfo.name);
        // The binder comes from a freshly built SyncService, not from the resolved info; the line
        // above only ties the manifest entry to that class.
        ISyncAdapter binder = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // Sets the calling uid seen by binder code, so the sync call arrives as if from the system
        // process.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        binder.startSync(null, AUTHORITY, accounts[0], new Bundle());

        Intent started = null;
        long end = System.currentTimeMillis() + 30000;
        // Drains started-service intents in order, skipping other services, so SyncConfigService
        // is found wherever it sits in the queue; polling lets a start that happens after
        // startSync returns still be seen.
        while (started == null && System.currentTimeMillis() < end) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null && SyncConfigService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
            // Sleeps 100 ms only when the queue is empty, so intents already queued are read back
            // to back.
            Thread.sleep(next == null ? 100 : 0);
        }
        assertNotNull("the sync started no SyncConfigService", started);
    }
}
