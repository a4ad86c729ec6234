/*
 * Retry action that showError passes to the error snackbar: if the fragment is still alive, it
 * drops the connectivity receiver and reloads the tab.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.Utils;

class WebTabFragment$2 implements View.OnClickListener {
    final WebTabFragment fragment;

    WebTabFragment$2(WebTabFragment webTabFragment) {
        fragment = webTabFragment;
    }

    @Override
    public void onClick(View view) {
        if (Utils.isDead(fragment)) return;
        fragment.unregisterConnectivityReceiver();
        fragment.refresh();
    }
}
