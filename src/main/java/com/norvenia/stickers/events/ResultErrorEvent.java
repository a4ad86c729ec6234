/*
 * Immutable carrier pairing a request's extras Bundle with the Throwable that made it fail.
 */
package com.norvenia.stickers.events;

import android.os.Bundle;

public class ResultErrorEvent {

    public final Bundle extras;
    public final Throwable error;

    public ResultErrorEvent(Bundle extras, Throwable error) {
        this.extras = extras;
        this.error = error;
    }
}
