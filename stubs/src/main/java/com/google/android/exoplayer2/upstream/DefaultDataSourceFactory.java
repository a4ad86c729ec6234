// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; makes the sources media is
// read from.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
