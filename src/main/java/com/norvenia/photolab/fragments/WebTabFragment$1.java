/*
 * Handles the swipe-to-refresh gesture for a live WebTabFragment by disabling the swipe layout and
 * reloading the tab through refresh().
 */
package com.norvenia.photolab.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norvenia.photolab.utils.Utils;

class WebTabFragment$1 implements SwipeRefreshLayout.OnRefreshListener {
    final WebTabFragment fragment;

    WebTabFragment$1(WebTabFragment webTabFragment) {
        fragment = webTabFragment;
    }

    @Override
    public final void onRefresh() {
        if (Utils.isDead(fragment)) return;
        if (fragment.swipeRefreshLayout != null) {
            // The layout stays disabled after a normal page load; showError turns it back on.
            fragment.swipeRefreshLayout.setEnabled(false);
        }
        fragment.refresh();
    }
}
