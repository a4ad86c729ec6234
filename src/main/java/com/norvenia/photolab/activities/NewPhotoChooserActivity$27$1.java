/*
 * Opens the signed-in user's collection when the Snackbar's show action is tapped, after the
 * bookmark callback has saved an item. The tap is logged as an own-profile open before the
 * activity starts, and is ignored once the chooser activity has died.
 */
package com.norvenia.photolab.activities;

import android.view.View;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class NewPhotoChooserActivity$27$1 implements View.OnClickListener {
    final /* synthetic */ NewPhotoChooserActivity$27 this$1;

    NewPhotoChooserActivity$27$1(NewPhotoChooserActivity$27 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public void onClick(View view) {
        // The Snackbar can outlive the activity, so the check is made at tap time.
        if (!Utils.isActivityDead(this.this$1.val$context)) {
            AnalyticsEvent.logOpenProfile(this.this$1.val$applicationContext, true, 0, "other", null);
            this.this$1.val$context.startActivity(UserProfileActivity.createCollectionIntent(this.this$1.val$context));
        }
    }
}
