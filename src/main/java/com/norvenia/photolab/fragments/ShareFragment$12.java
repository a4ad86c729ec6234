/*
 * Repositions the tutorial tips a few more times, with growing delays, to catch late layout
 * changes of the share list.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.utils.Utils;

class ShareFragment$12 implements Runnable {

    int retriesLeft;
    final View target;
    final ShareTutorialLayout shareTutorialLayout;
    final ShareFragment fragment;

    ShareFragment$12(final ShareFragment fragment, final View target, final ShareTutorialLayout shareTutorialLayout) {
        this.fragment = fragment;
        this.target = target;
        this.shareTutorialLayout = shareTutorialLayout;
        this.retriesLeft = 3;
    }

    @Override
    public void run() {
        if (!Utils.isDead(this.fragment)) {
            this.fragment.positionTutorial(this.target, this.shareTutorialLayout);
            if (this.retriesLeft > 0) {
                // With retriesLeft starting at 3, the delays are 1000/9 = 111, 1000/4 = 250 and
                // 1000/1 = 1000 ms. Counting the first run 50 ms after posting, positionTutorial
                // runs four times in all.
                this.target.postDelayed(this, (long) (1000 / (this.retriesLeft * this.retriesLeft)));
                this.retriesLeft = this.retriesLeft - 1;
            }
        }
    }
}
