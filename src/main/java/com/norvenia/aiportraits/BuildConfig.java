package com.norvenia.aiportraits;

/**
 * Build constants of the app package. Written as source; DEBUG is off for the shipped build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
