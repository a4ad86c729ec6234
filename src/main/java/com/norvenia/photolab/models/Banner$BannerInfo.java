package com.norvenia.photolab.models;

import java.io.File;

/**
 * Snapshot of a placement's stored id and etag, with the etag-named cache file, which may be null.
 */
public class Banner$BannerInfo {
    public final String id;
    public final String etag;
    public final File cacheFile;

    Banner$BannerInfo(String id, String etag, File cacheFile) {
        this.id = id;
        this.etag = etag;
        this.cacheFile = cacheFile;
    }
}
