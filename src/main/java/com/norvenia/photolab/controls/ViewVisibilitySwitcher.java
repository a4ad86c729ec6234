/*
 * Keeps only one of two views visible by listening for global layout on both views' tree
 * observers. After a pass in which both are VISIBLE, it sets the unchosen one GONE.
 * setPrimaryVisible picks the winner and shows it at once; the other view is hidden on the next
 * layout pass.
 */
package com.norvenia.photolab.controls;

import android.view.View;
import android.view.ViewTreeObserver;

public class ViewVisibilitySwitcher implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View primaryView;
    private final View secondaryView;
    private boolean primaryShown = true;
    public ViewTreeObserver firstObserver;
    public boolean firstListenerAdded;
    public ViewTreeObserver secondObserver;
    public boolean secondListenerAdded;


    public ViewVisibilitySwitcher(View primaryView, View secondaryView) {
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        registerListeners();
    }

    /**
     * Observers are fetched once, and the flags stop double registration. An observer that was not
     * alive is retried on each setPrimaryVisible call.
     */
    private void registerListeners() {
        if (firstObserver == null) {
            firstObserver = primaryView.getViewTreeObserver();
        }
        if (secondObserver == null) {
            secondObserver = secondaryView.getViewTreeObserver();
        }
        if (!firstListenerAdded && firstObserver != null && firstObserver.isAlive()) {
            firstObserver.addOnGlobalLayoutListener(this);
            firstListenerAdded = true;
        }
        if (!secondListenerAdded && secondObserver != null && secondObserver.isAlive()) {
            secondObserver.addOnGlobalLayoutListener(this);
            secondListenerAdded = true;
        }
    }

    @Override
    public void onGlobalLayout() {
        View visibleOne = primaryShown ? primaryView : secondaryView;
        View goneOne = primaryShown ? secondaryView : primaryView;
        // Nothing changes unless both are visible; a hidden chosen view is not shown here.
        if (goneOne.getVisibility() == View.VISIBLE && visibleOne.getVisibility() == View.VISIBLE) {
            goneOne.setVisibility(View.GONE);
        }
    }

    public final void setPrimaryVisible(boolean primaryShown) {
        registerListeners();
        this.primaryShown = primaryShown;
        View visibleOne = primaryShown ? primaryView : secondaryView;
        if (visibleOne.getVisibility() != View.VISIBLE) {
            visibleOne.setVisibility(View.VISIBLE);
        }
    }
}
