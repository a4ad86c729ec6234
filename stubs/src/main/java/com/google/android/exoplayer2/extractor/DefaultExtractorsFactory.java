// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2), which no registry serves; makes the container parsers.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory {
}
