package com.norvenia.photolab.sync;

import android.os.Bundle;

import com.norvenia.photolab.utils.Utils;

public class SyncAccountCreator {
    public static final String TAG = Utils.getShortTag(SyncAccountCreator.class);

    /**
     * Always returns null, so no options bundle is supplied.
     */
    public static Bundle getAddAccountOptions() {
        return null;
    }


}
