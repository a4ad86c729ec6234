package com.norvenia.photolab.events;

/**
 * Asks the profile tabs to show the combo the user just created; posted sticky.
 */
public class ShowCreatedComboEvent {
}
