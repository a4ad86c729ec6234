/*
 * Task started by AdHelper.applyTestMode. It reads the Facebook device-id hash in the background,
 * then registers it as an Audience Network test device on the main thread, but only when the hash
 * is non-empty.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.ads.AdSettings;

final class AdHelper$2 extends AsyncTask<Object, Integer, Object> {
    final Context context;

    AdHelper$2(Context context) {
        this.context = context;
    }

    @Override
    protected final void onPostExecute(Object result) {
        String facebookDeviceId = (String) result;
        if (!Utils.isEmpty(facebookDeviceId)) {
            AdSettings.addTestDevice(facebookDeviceId);
        }
    }

    @Override
    protected final Object doInBackground(Object[] param) {
        return AdHelper.getFacebookDeviceIdHash(this.context);
    }
}
