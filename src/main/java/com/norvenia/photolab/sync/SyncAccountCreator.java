/*
 * Creates the account the sync adapter runs under, named after the app and typed ACCOUNT_TYPE, and
 * turns on automatic sync for AUTHORITY.
 */
package com.norvenia.photolab.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class SyncAccountCreator {
    public static final String TAG = Utils.getShortTag(SyncAccountCreator.class);

    static final String ACCOUNT_TYPE = "com.norvenia.aiportraits";
    static final String AUTHORITY = "com.norvenia.aiportraits.photolab";

    public static Bundle getAddAccountOptions() {
        // Always null, so no extra options are supplied when an account is added.
        return null;
    }

    /**
     * Adds the sync adapter's local account once and lets the system sync the config for it
     * automatically.
     */
    public static void createSyncAccount(Context context) {
        Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
        // addAccountExplicitly returns false when the account already exists or cannot be added,
        // so the sync flags are set only after a successful first add.
        if (AccountManager.get(context).addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        }
    }
}
