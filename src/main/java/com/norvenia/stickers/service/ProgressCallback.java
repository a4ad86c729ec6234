/*
 * Callbacks through which collage processing reports progress, its final result path, or failure.
 */
package com.norvenia.stickers.service;

public interface ProgressCallback {
    void onProgress(int progress);

    void onSuccess(String origPath);

    void onError(Throwable ex);
}
