package com.norvenia.stickers.events;

/**
 * Asks the visible screen to show a snackbar with this message.
 */
public class ShowSnackbarEvent {
    public final String message;
    public final boolean shortDuration;

    public ShowSnackbarEvent(String message, boolean shortDuration) {
        this.message = message;
        this.shortDuration = shortDuration;
    }
}
