package com.norvenia.photolab.client;

import android.util.Log;

import com.moczul.ok2curl.logger.Loggable;

/**
 * Log.isLoggable reads the tag's level, which can be raised through the log.tag system property.
 */
final class PurchaseCurlLogger implements Loggable {
    @Override
    public final void log(String message) {
        // Requests carry purchase tokens, so they are logged only when verbose logging is enabled for the tag
        if (Log.isLoggable("Ok2Curl", Log.VERBOSE)) {
            Log.v("Ok2Curl", message);
        }
    }
}
