package com.norvenia.photolab.events;

/**
 * A config sync has started.
 */
public class ConfigLoadingStartEvent {
}
