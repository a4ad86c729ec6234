package com.norvenia.photolab.models.config;

/**
 * skip and atLaunchType count as on only when exactly 1.
 */
public class Settings$GDPR {
    public int skip;
    public int atLaunchType;

    public Localized<Settings$GDPR$CustomTexts> customTexts;
}
