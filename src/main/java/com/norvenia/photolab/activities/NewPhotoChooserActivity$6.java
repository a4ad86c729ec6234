/*
 * Clears the Glide image from the large preview, then after 500 ms starts the repeated redraw
 * Runnable. Both steps are skipped once the activity has died.
 */
package com.norvenia.photolab.activities;

import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

class NewPhotoChooserActivity$6 implements Runnable {
    final /* synthetic */ NewPhotoChooserActivity this$0;

    NewPhotoChooserActivity$6(NewPhotoChooserActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        if (!Utils.isActivityDead(this.this$0)) {
            GlideUtils.clearImage(this.this$0.previewLarge);
            // Each run creates a new Runnable with attempts at zero.
            this.this$0.previewLarge.postDelayed(new NewPhotoChooserActivity$6$1(this), 500);
        }
    }
}
