/*
 * Clears the fragment's popup reference when the menu closes, so dismissPopup does not act on a
 * menu that is gone.
 */
package com.norvenia.photolab.fragments;

import androidx.appcompat.widget.PopupMenu;

class ProfileTabsFragment$2$2 implements PopupMenu.OnDismissListener {
    final ProfileTabsFragment$2 listener;

    ProfileTabsFragment$2$2(ProfileTabsFragment$2 listener) {
        this.listener = listener;
    }

    @Override
    public final void onDismiss(PopupMenu menu) {
        listener.fragment.popupMenu = null;
    }
}
