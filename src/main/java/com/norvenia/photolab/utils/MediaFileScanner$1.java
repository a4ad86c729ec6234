/*
 * Background task for MediaFileScanner that connects the scanner when asked to. When no listener
 * was given, it sleeps until DISCONNECT_TIMEOUT_MS after connectTime and then disconnects the
 * scanner on the main thread. With a listener it returns false, so onPostExecute does nothing.
 */
package com.norvenia.photolab.utils;

import android.os.AsyncTask;
import android.os.SystemClock;

class MediaFileScanner$1 extends AsyncTask<Void, Void, Boolean> {
    final MediaFileScanner scanner;
    final boolean connectOnStart;
    final MediaFileScanner.ScanCompletedListener listener;

    MediaFileScanner$1(MediaFileScanner scanner, boolean connectOnStart, MediaFileScanner.ScanCompletedListener listener) {
        this.scanner = scanner;
        this.connectOnStart = connectOnStart;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void[] params) {
        if (this.connectOnStart) {
            this.scanner.connect();
        }
        if (this.listener == null) {
            while (!isCancelled()) {
                // Connected at uptime 1000 ms and now at 61000 ms: 1000 + 120000 - 61000 = 60000
                // ms are left to sleep. The loop re-checks because an interrupted sleep ends
                // early.
                long duration = (this.scanner.connectTime + MediaFileScanner.DISCONNECT_TIMEOUT_MS) - SystemClock.uptimeMillis();
                if (duration <= 0) {
                    break;
                }
                try {
                    Thread.sleep(duration);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            return Boolean.valueOf(true);
        }
        return Boolean.valueOf(false);
    }

    @Override
    protected void onPostExecute(Boolean timeout) {
        super.onPostExecute(timeout);
        // disconnect() cancels this task, which ends the loop. The isCancelled check keeps a
        // cancelled task from disconnecting a second time.
        if (!isCancelled() && timeout.booleanValue()) {
            this.scanner.disconnect();
        }
    }
}
