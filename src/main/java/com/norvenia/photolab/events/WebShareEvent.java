package com.norvenia.photolab.events;

import android.net.Uri;

import java.io.File;

/**
 * A remote result was saved to a local file for sharing.
 */
public class WebShareEvent {

    public final Uri uri;
    public final File file;

    public WebShareEvent(Uri uri, File file) {
        this.uri = uri;
        this.file = file;
    }
}
