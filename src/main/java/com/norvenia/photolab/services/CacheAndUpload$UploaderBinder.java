package com.norvenia.photolab.services;

import android.os.Binder;

/**
 * Gives bound clients the service instance for direct calls.
 */
public class CacheAndUpload$UploaderBinder extends Binder {
    public final CacheAndUpload service;

    public CacheAndUpload$UploaderBinder(CacheAndUpload service) {
        super();
        this.service = service;
    }
}
