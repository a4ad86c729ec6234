package com.norvenia.photolab.events;

import android.net.Uri;

/**
 * Saving a remote result for sharing failed.
 */
public class WebShareErrorEvent {

    public final Uri uri;
    public final Throwable error;

    public WebShareErrorEvent(Uri uri, Throwable error) {
        this.uri = uri;
        this.error = error;
    }
}
