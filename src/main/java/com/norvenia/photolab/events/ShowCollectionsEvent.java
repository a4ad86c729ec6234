package com.norvenia.photolab.events;

/**
 * Asks the profile tabs to show the collections tab; posted sticky.
 */
public class ShowCollectionsEvent {
}
