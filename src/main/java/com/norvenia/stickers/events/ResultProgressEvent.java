/*
 * Immutable progress update: the request's extras Bundle, an int progress, and message and status
 * strings, stored as given without range checks.
 */
package com.norvenia.stickers.events;

import android.os.Bundle;

public class ResultProgressEvent {

    public final Bundle extras;
    public final int progress;
    public final String message;
    public final String status;

    public ResultProgressEvent(Bundle extras, int progress, String message, String status) {
        this.extras = extras;
        this.progress = progress;
        this.message = message;
        this.status = status;
    }
}
