package com.norvenia.stickers.loaders;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Outcome of a collection load; error stays null when every uri was processed.
 */
public class RemoteStickerCollectionLoader$Result {
    public final Uri selectedUri;
    public final ArrayList<Uri> uris;
    public Throwable error = null;

    RemoteStickerCollectionLoader$Result(ArrayList<Uri> arrayList, Uri uri) {
        this.uris = arrayList;
        this.selectedUri = uri;
    }
}
