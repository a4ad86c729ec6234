/*
 * Starts the share-screen tutorial when its listener is clicked. It resets any zoom first, then
 * shows a popup over the share list and keeps the popup's tips lined up with the watermark sticker
 * and the share list while layout settles. The popup is stored in the fragment's tutorialPopup
 * field, which ShareFragment$10 clears on dismissal.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.ViewTreeObserver;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.utils.Utils;

class ShareFragment$1 implements View.OnClickListener {

    final ShareFragment fragment;

    ShareFragment$1(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (!Utils.isDead(this.fragment)) {
            // A non-null tutorialPopup means a tutorial is already showing, so a second click does
            // nothing.
            if (this.fragment.tutorialPopup == null && !Utils.isDead(this.fragment)) {
                if (this.fragment.collageView.isZoomed()) {
                    this.fragment.collageView.resetZoom();
                    // The tips are placed from the unzoomed display, so the popup waits 500 ms
                    // after the zoom reset; ShareFragment$9 repeats this check and may defer
                    // again.
                    this.fragment.collageView.postOnAnimationDelayed(new ShareFragment$9(this.fragment), 500L);
                } else {
                    ToolbarActivity activity = (ToolbarActivity) this.fragment.getActivity();
                    activity.setHelpIconVisible(false);
                    View target = activity.findViewById(R.id.share_list);
                    ShareTutorialLayout shareTutorialLayout = new ShareTutorialLayout(activity);
                    this.fragment.tutorialPopup = ShareTutorialLayout.show(shareTutorialLayout, target);
                    this.fragment.tutorialPopup.setOnDismissListener(new ShareFragment$10(this.fragment, activity));
                    // Positioning runs at once, again on each global layout of the share list, and
                    // again in the retrying runnable posted 50 ms later, because the list may not
                    // have its final size yet.
                    this.fragment.positionTutorial(target, shareTutorialLayout);
                    ViewTreeObserver observer = target.getViewTreeObserver();
                    if (observer != null && observer.isAlive()) {
                        observer.addOnGlobalLayoutListener(new ShareFragment$11(this.fragment, target, shareTutorialLayout));
                    }

                    target.postDelayed(new ShareFragment$12(this.fragment, target, shareTutorialLayout), 50);
                }
            }
        }
    }
}
