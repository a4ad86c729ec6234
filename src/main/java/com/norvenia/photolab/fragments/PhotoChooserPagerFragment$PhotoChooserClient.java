package com.norvenia.photolab.fragments;

import androidx.appcompat.widget.Toolbar;

/**
 * Adds the host's toolbar, progress and loading state, and a scale factor, to the listener.
 */
public interface PhotoChooserPagerFragment$PhotoChooserClient extends PhotoChooserPagerFragment$PhotoChooserListener {
    double getScaleFactor();

    void hideProgress();

    boolean isLoading();

    Toolbar getToolbar();
}
