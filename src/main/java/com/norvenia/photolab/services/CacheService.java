package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point for cancelling the photo caching done by CacheAndUpload.
 */
public class CacheService {

    /**
     * Stops CacheAndUpload; it goes away once its bound clients have unbound, and its queued
     * work is dropped with it.
     */
    public static void cancelAll(Context context) {
        context.stopService(new Intent(context, CacheAndUpload.class));
    }
}
