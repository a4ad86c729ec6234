package com.norvenia.photolab.models.config;

/**
 * Originals show only when both values are positive.
 */
public class Settings$Similar {
    public int showOriginalSeconds;
    public int showOriginalTimes;
}
