/*
 * Restores the toolbar help icon and clears the fragment's tutorialPopup once the tutorial popup
 * is dismissed, so the next tutorial click can open a new popup.
 */
package com.norvenia.photolab.fragments;

import android.widget.PopupWindow;

import com.norvenia.photolab.activities.ToolbarActivity;

class ShareFragment$10 implements PopupWindow.OnDismissListener {

    final ShareFragment fragment;
    final ToolbarActivity activity;

    ShareFragment$10(final ShareFragment fragment, final ToolbarActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onDismiss() {
        this.activity.setHelpIconVisible(true);
        this.fragment.tutorialPopup = null;
    }
}
