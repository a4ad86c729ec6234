/*
 * Writes each curl command from the Ok2Curl interceptor to logcat at verbose level under the
 * Ok2Curl tag.
 */
package com.norvenia.photolab.client;

import android.util.Log;

import com.moczul.ok2curl.logger.Loggable;

final class ImageSearchCurlLogger implements Loggable {
    @Override
    public final void log(String message) {
        Log.v("Ok2Curl", message);
    }
}
