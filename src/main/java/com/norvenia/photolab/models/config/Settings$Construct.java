package com.norvenia.photolab.models.config;

/**
 * Constructor section; its tabs are corrected against known effects in Settings.edit.
 */
public class Settings$Construct {

    public int maxStepsCount;

    public int showNewUiFeed;

    public int showNewUiProfile;

    public PostprocessingTab[] constructFiltersTabs;
}
