/*
 * Asks the system media scanner to index one file, both by a scan-file broadcast and through a
 * MediaScannerConnection whose callbacks this class implements. connect() records connectTime,
 * onMediaScannerConnected then requests the scan, and onScanCompleted disconnects, starts
 * FaceFinderService and notifies the listener. A MediaFileScanner$1 task connects when the
 * constructor ran on the main thread. Without a listener, that task also closes the connection
 * after the timeout if no scan result has arrived.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.norvenia.photolab.services.FaceFinderService;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class MediaFileScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    public static final String TAG = Utils.getTag(MediaFileScanner.class);

    static final long DISCONNECT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2);

    private final Context appContext;
    private final MediaScannerConnection connection;
    private final MediaFileScanner.ScanCompletedListener listener;
    final String path;
    /**
     * Stays -1 until connect() runs; the background timeout counts from this value.
     */
    long connectTime = -1;
    private AsyncTask timeoutTask;

    public MediaFileScanner(Context context, File file, MediaFileScanner.ScanCompletedListener listener) {
        // Only the application context is kept, because the scanner can outlive the caller while
        // it waits for the scanner service.
        this.appContext = context.getApplicationContext();

        path = file.getAbsolutePath();

        this.listener = listener;

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(file)));

        connection = new MediaScannerConnection(context, this);

        // off the main thread connect right away, otherwise the background task connects
        final boolean isMainThread = Utils.isMainThread();

        // Off the main thread with a listener, no task is started, so no timeout applies and the
        // connection is closed only in onScanCompleted.
        if(!isMainThread) {
            connect();
            if(listener != null) {
                return;
            }
        }

        // without a listener the task also disconnects after DISCONNECT_TIMEOUT_MS
        timeoutTask = new MediaFileScanner$1(this, isMainThread, listener).execute();
    }

    final void connect() {
        connection.connect();
        connectTime = SystemClock.uptimeMillis();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        disconnect();
        FaceFinderService.start(appContext);

        if (listener != null) {
            listener.onScanCompleted(path, uri);
        }
    }

    public final void disconnect() {
        // cancel(true) interrupts the task's sleep. Clearing the field makes later calls touch
        // only the connection.
        if(timeoutTask != null) {
            timeoutTask.cancel(true);
            timeoutTask = null;
        }

        if (connection.isConnected()) {
            connection.disconnect();
        }
    }

    public interface ScanCompletedListener {
        void onScanCompleted(String str, Uri uri);
    }
}
