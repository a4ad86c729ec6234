// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; estimates bandwidth.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
