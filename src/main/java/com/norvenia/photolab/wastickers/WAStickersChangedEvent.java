/*
 * Holds the stickers model that was just saved, for EventBus subscribers.
 */
package com.norvenia.photolab.wastickers;

public class WAStickersChangedEvent {

    public final WAStickersModel model;

    public WAStickersChangedEvent(WAStickersModel model) {
        this.model = model;
    }
}
