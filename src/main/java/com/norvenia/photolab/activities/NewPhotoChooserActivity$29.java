/*
 * Forwards the dismissal of a popup window to the activity's onPopupDismissed.
 */
package com.norvenia.photolab.activities;

import android.widget.PopupWindow;

class NewPhotoChooserActivity$29 implements PopupWindow.OnDismissListener {
    final /* synthetic */ NewPhotoChooserActivity this$0;

    NewPhotoChooserActivity$29(NewPhotoChooserActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onDismiss() {
        this.this$0.onPopupDismissed();
    }
}
