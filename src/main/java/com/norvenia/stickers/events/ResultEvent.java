/*
 * Immutable carrier for a finished result: the request's extras Bundle, a tag string and the
 * resulting content Uri.
 */
package com.norvenia.stickers.events;

import android.net.Uri;
import android.os.Bundle;

public class ResultEvent {

    public final Bundle extras;
    public final String tag;
    public final Uri uri;

    public ResultEvent(Bundle extras, String tag, Uri uri) {
        this.extras = extras;
        this.tag = tag;
        this.uri = uri;
    }
}
