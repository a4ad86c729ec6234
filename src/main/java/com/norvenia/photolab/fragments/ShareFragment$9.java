/*
 * Deferred form of the tutorial click handling in ShareFragment$1, run after a zoom reset. If the
 * collage is still zoomed, it resets again and reposts itself after 500 ms. Otherwise it shows the
 * tutorial popup over the share list and keeps it positioned.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.utils.Utils;

class ShareFragment$9 implements Runnable {

    final ShareFragment fragment;

    ShareFragment$9(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // A popup shown in the meantime, or a dead fragment, ends the chain without any effect.
        if (this.fragment.tutorialPopup == null && !Utils.isDead(this.fragment)) {
            if (this.fragment.collageView.isZoomed()) {
                this.fragment.collageView.resetZoom();
                this.fragment.collageView.postOnAnimationDelayed(new ShareFragment$9(this.fragment), 500L);
            } else {
                ToolbarActivity activity = (ToolbarActivity) this.fragment.getActivity();
                // The help icon stays hidden while the popup is open; ShareFragment$10 shows it
                // again on dismiss.
                activity.setHelpIconVisible(false);
                View target = activity.findViewById(R.id.share_list);
                ShareTutorialLayout shareTutorialLayout = new ShareTutorialLayout(activity);
                // tutorialPopup must be set before positionTutorial runs, because positionTutorial
                // returns early while the field is null.
                this.fragment.tutorialPopup = ShareTutorialLayout.show(shareTutorialLayout, target);
                this.fragment.tutorialPopup.setOnDismissListener(new ShareFragment$10(this.fragment, activity));
                this.fragment.positionTutorial(target, shareTutorialLayout);
                ViewTreeObserver observer = target.getViewTreeObserver();
                if (observer != null && observer.isAlive()) {
                    observer.addOnGlobalLayoutListener(new ShareFragment$11(this.fragment, target, shareTutorialLayout));
                }

                // Starts the four delayed repositioning runs of ShareFragment$12, the first 50 ms
                // from now.
                target.postDelayed(new ShareFragment$12(this.fragment, target, shareTutorialLayout), 50);
            }
        }
    }
}
