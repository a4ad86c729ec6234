package com.norvenia.photolab.models.config;

/**
 * The nations warning shows only when enable is exactly 1.
 */
public class Settings$UnitedNations {
    public int enable;
}
