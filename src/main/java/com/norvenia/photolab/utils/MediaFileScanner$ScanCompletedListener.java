package com.norvenia.photolab.utils;

import android.net.Uri;

/**
 * Called after the scan finished and the scanner disconnected, with the path and uri the media
 * scanner reported.
 */
public interface MediaFileScanner$ScanCompletedListener {
    void onScanCompleted(String str, Uri uri);
}
