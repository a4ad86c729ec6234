package com.norvenia.photolab.activities;

import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.utils.Utils;

/**
 * A button value of -2 closes the screen. Any other button, or a cancel, shows the web
 * tutorial.
 */
class NewPhotoChooserActivity$18 implements NationsWarningDialogFragment.Callback {
    final NewPhotoChooserActivity activity;

    NewPhotoChooserActivity$18(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancelled() {
        // Unlike the button path, cancel has no availability check.
        this.activity.showWebTutorial();
    }

    @Override
    public final void onButtonClicked(int btn) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            if(btn == -2) {
                this.activity.finish();
            } else {
                this.activity.showWebTutorial();
            }

        }
    }
}
