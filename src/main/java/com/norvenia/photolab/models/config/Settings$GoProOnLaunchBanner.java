package com.norvenia.photolab.models.config;

/**
 * A null users field disables the on-launch banner entirely.
 */
public class Settings$GoProOnLaunchBanner {
    public Settings$GoProOnLaunchBanner$Users users;
}
