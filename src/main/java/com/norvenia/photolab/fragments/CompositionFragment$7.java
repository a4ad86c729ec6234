/*
 * Runnable handed to MainActivity.runWhenReady from onResume; it reopens the tutorial popup
 * through showTutorial if the fragment is still alive.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;

class CompositionFragment$7 implements Runnable {
    final CompositionFragment fragment;

    CompositionFragment$7(CompositionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!Utils.isDead(this.fragment)) {
            this.fragment.showTutorial();
        }
    }
}
