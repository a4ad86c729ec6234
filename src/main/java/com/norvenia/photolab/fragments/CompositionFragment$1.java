/*
 * Runnable behind the fragment's tutorialCheckTask: when run, it re-enters maybeShowTutorial with
 * the current activity unless Utils.isDead reports the fragment.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;

class CompositionFragment$1 implements Runnable {
    final CompositionFragment fragment;

    CompositionFragment$1(CompositionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!Utils.isDead(this.fragment)) {
            this.fragment.maybeShowTutorial(this.fragment.getActivity());
        }
    }
}
