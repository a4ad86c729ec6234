/*
 * Invalidates the large preview on the next animation frame up to three times, with growing gaps,
 * until the activity dies.
 */
package com.norvenia.photolab.activities;

import androidx.core.view.ViewCompat;

import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$6$1 implements Runnable {
    int attempts;
    final /* synthetic */ NewPhotoChooserActivity$6 this$1;

    NewPhotoChooserActivity$6$1(NewPhotoChooserActivity$6 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void run() {
        if (!Utils.isActivityDead(this.this$1.this$0)) {
            ViewCompat.postInvalidateOnAnimation(this.this$1.this$0.previewLarge);
            // Example: attempts 0 invalidates and waits 500 ms, 1 invalidates and waits 1000 ms, 2
            // invalidates and stops. That gives three redraws.
            int i = this.attempts;
            this.attempts = i + 1;
            if (i < 2) {
                this.this$1.this$0.previewLarge.postDelayed(this, ((long) this.attempts) * 500);
            }
        }
    }
}
