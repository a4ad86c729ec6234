/*
 * Broadcasts a composition's current like state on the default EventBus as a sticky event, so
 * listeners registered later still receive the last value.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.events.MixLikeEvent;

import org.greenrobot.eventbus.EventBus;

class NewPhotoChooserActivity$28$1$1 implements Runnable {
    final /* synthetic */ NewPhotoChooserActivity$28$1 this$2;

    NewPhotoChooserActivity$28$1$1(NewPhotoChooserActivity$28$1 this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void run() {
        // The likes and meLiked values are read from the model when this runs, not when the
        // Runnable is created.
        EventBus.getDefault().postSticky(new MixLikeEvent(this.this$2.val$imageId, this.this$2.val$model.likes, this.this$2.val$model.meLiked));
    }
}
