package com.norvenia.photolab.fragments;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.CacheAndUpload$UploaderBinder;

/**
 * Hands the bound service from the main thread to the worker.
 */
class WaitCacheNUploadDialogFragment$UploaderServiceConnector implements ServiceConnection {
    /**
     * Written under the lock and read outside it by awaitUploader, hence volatile.
     */
    private volatile CacheAndUpload uploader;

    final WaitCacheNUploadDialogFragment fragment;

    WaitCacheNUploadDialogFragment$UploaderServiceConnector(WaitCacheNUploadDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.i(WaitCacheNUploadDialogFragment.logTag, "UploaderServiceConnector connected");
        synchronized (this) {
            CacheAndUpload$UploaderBinder binder = (CacheAndUpload$UploaderBinder) service;
            this.uploader = binder.service;
            // Wakes a worker blocked in awaitUploader.
            notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    // Blocks until the service is connected
    final CacheAndUpload awaitUploader() {
        synchronized (this) {
            Log.i(WaitCacheNUploadDialogFragment.logTag, "Waiting for connection to uploader service...");
            while (this.uploader == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.uploader;
    }
}
