package com.norvenia.photolab.client;

import android.util.Log;

import com.moczul.ok2curl.logger.Loggable;

/**
 * Logs each request as a curl command at verbose level.
 */
final class RestClient$3 implements Loggable {
    @Override
    public final void log(String message) {
        // Hide the access token value before the command reaches the log
        String safeMessage = message == null ? null
                : message.replaceAll("(?i)(Access-Token:\\s*)[^\"'\\s]+", "$1***");
        // For example, "access-token: abc" becomes "access-token: ***"; the header name keeps its
        // own case.
        Log.v("Ok2Curl", safeMessage);
    }
}
