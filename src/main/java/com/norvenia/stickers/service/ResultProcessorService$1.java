/*
 * Forwards collage-processing progress, success and failure to the default EventBus as sticky
 * events, so a subscriber that registers after the event was posted still gets the latest state.
 * Each event carries the original intent extras, so subscribers can match it to their request.
 * Success first drops any leftover sticky progress event, then posts the result. Errors go through
 * the service's shared reporter.
 */
package com.norvenia.stickers.service;

import android.os.Bundle;

import com.norvenia.stickers.events.ResultEvent;
import com.norvenia.stickers.events.ResultProgressEvent;

import org.greenrobot.eventbus.EventBus;

class ResultProcessorService$1 implements ProgressCallback {
    final ResultProcessorService service;
    final Bundle extras;
    final String path;

    ResultProcessorService$1(ResultProcessorService service, Bundle extras, String path) {
        this.service = service;
        this.extras = extras;
        this.path = path;
    }

    @Override
    public final void onProgress(int progress) {
        // Each call replaces the previous sticky progress event of this type, so only the latest
        // percentage is kept.
        EventBus.getDefault().postSticky(new ResultProgressEvent(this.extras, progress, null, this.path));
    }

    @Override
    public final void onSuccess(String resultPath) {
        EventBus.getDefault().removeStickyEvent(ResultProgressEvent.class); // clean possible delayed progress
        EventBus.getDefault().postSticky(new ResultEvent(this.extras, resultPath, null));
    }

    @Override
    public final void onError(Throwable throwable) {
        ResultProcessorService.reportError(this.extras, throwable);
    }
}
