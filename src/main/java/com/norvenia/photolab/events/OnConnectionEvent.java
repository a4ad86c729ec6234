package com.norvenia.photolab.events;

/**
 * The device has a network connection again.
 */
public class OnConnectionEvent {
}
