package com.norvenia.photolab.events;

/**
 * The signed-in profile changed (login, logout or edit).
 */
public class ProfileChangedEvent {
}
