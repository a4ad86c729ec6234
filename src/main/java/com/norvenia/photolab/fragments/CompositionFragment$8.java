/*
 * Dismiss listener for the tutorial popup that undoes showTutorial: it always clears tutorialPopup
 * so a later showTutorial can open a new one, and, if the fragment is alive, restores the toolbar
 * actions and the title view hidden earlier.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.widget.PopupWindow;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.utils.Utils;

class CompositionFragment$8 implements PopupWindow.OnDismissListener {
    final CompositionFragment fragment;
    final MainActivity activity;
    final View title;

    CompositionFragment$8(CompositionFragment fragment, MainActivity activity, View title) {
        this.fragment = fragment;
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onDismiss() {
        this.fragment.tutorialPopup = null;
        if (!Utils.isDead(this.fragment)) {
            this.activity.setToolbarActionsVisible(true);
            this.title.setVisibility(View.VISIBLE);
        }
    }
}
