/*
 * Repositions the tutorial tips on each global layout of the share list while the popup is
 * showing. Once tutorialPopup is null, the listener removes itself on the next layout pass.
 * positionTutorial returns early in that state, so the call before the removal then changes
 * nothing.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.utils.Utils;

class ShareFragment$11 implements ViewTreeObserver.OnGlobalLayoutListener {

    final ShareFragment fragment;
    final View target;
    final ShareTutorialLayout shareTutorialLayout;

    ShareFragment$11(final ShareFragment fragment, final View target, final ShareTutorialLayout shareTutorialLayout) {
        this.fragment = fragment;
        this.target = target;
        this.shareTutorialLayout = shareTutorialLayout;
    }

    @Override
    public void onGlobalLayout() {
        if (!Utils.isDead(this.fragment)) {
            this.fragment.positionTutorial(this.target, this.shareTutorialLayout);
            if (this.fragment.tutorialPopup == null) {
                // Any failure while unregistering is only printed, so this layout callback never
                // throws.
                try {
                    ViewTreeObserver observer = this.target.getViewTreeObserver();
                    if (observer != null && observer.isAlive()) {
                        observer.removeOnGlobalLayoutListener(this);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
