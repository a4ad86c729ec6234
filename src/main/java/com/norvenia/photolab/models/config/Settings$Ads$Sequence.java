package com.norvenia.photolab.models.config;

/**
 * Int sequences kept apart for processing, postprocessing and constructor flows.
 */
public class Settings$Ads$Sequence {
    public int[] processing;
    public int[] postprocessing;
    public int[] constructProcessing;
}
