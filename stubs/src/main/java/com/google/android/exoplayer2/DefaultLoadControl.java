// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; how much media to buffer
// (nothing to set here).
package com.google.android.exoplayer2;

public class DefaultLoadControl {
}
