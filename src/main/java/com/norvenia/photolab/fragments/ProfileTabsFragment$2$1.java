/*
 * Handles a click in the feed-mode popup: it turns the item id back into a mode, stores it, and
 * pushes it to the feed page and the tab header.
 */
package com.norvenia.photolab.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.norvenia.photolab.utils.Utils;

class ProfileTabsFragment$2$1 implements PopupMenu.OnMenuItemClickListener {
    final ProfileTabsFragment$2 listener;

    ProfileTabsFragment$2$1(ProfileTabsFragment$2 listener) {
        this.listener = listener;
    }

    @Override
    public final boolean onMenuItemClick(final MenuItem item) {
        if (Utils.isDead(listener.fragment)) {
            return false;
        }

        FeedFragment.FeedMode newMode = FeedFragment.FeedMode.create(item.getItemId());
        // Picking the mode that is already active changes nothing and does not consume the click.
        if (newMode == listener.fragment.mFeedMode) {
            return false;
        }

        listener.fragment.mFeedMode = newMode;

        // reset feed tab counter
        listener.fragment.tabCounts.put(0, null);

        // Tab 0's count was just cleared, so trackTabShown returns early and the report stays
        // pending until onFeedChanged stores a count for the new mode.
        listener.fragment.mTrackTabPosition = 0;

        listener.fragment.trackTabShown();

        Fragment fragment = com.norvenia.photolab.utils.Utils.findPagerFragment(
                listener.fragment.getChildFragmentManager(), listener.fragment.viewPager, 0);
        if (fragment instanceof FeedFragment) {
            ((FeedFragment) fragment).setFeedMode(listener.fragment.mFeedMode);
        }

        listener.fragment.updateFeedTab();

        return true;
    }
}
