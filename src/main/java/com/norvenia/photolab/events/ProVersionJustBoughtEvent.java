package com.norvenia.photolab.events;

/**
 * A pro purchase or subscription was found or just made.
 */
public class ProVersionJustBoughtEvent {

    public final boolean isSubscription;
    /**
     * True when the user was not pro before.
     */
    public final boolean isNew;

    public ProVersionJustBoughtEvent(boolean isSubscription, boolean isNew) {
        this.isSubscription = isSubscription;
        this.isNew = isNew;
    }
}
