// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; the media at one uri.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public class ExtractorMediaSource {
    private final Uri uri;

    public ExtractorMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
