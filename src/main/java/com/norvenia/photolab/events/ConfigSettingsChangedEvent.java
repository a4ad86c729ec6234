package com.norvenia.photolab.events;

import com.norvenia.photolab.models.config.Settings;

/**
 * New config settings were stored; carries them.
 */
public class ConfigSettingsChangedEvent {

    public final Settings settings;

    public ConfigSettingsChangedEvent(Settings settings) {
        this.settings = settings;
    }
}
