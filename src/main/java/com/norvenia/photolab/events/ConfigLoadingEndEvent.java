package com.norvenia.photolab.events;

/**
 * A config sync has ended. error is null on success; configChanged tells whether a new config was stored.
 */
public class ConfigLoadingEndEvent {

    public final Throwable error;
    public final boolean success;
    public final boolean configChanged;

    public ConfigLoadingEndEvent(Throwable error, boolean configChanged) {
        this.error = error;
        this.success = error == null;
        this.configChanged = configChanged;
    }
}
