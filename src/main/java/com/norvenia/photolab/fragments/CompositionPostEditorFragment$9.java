/*
 * Delayed task that opens the soft keyboard on the editor; it does nothing if the fragment is dead
 * by the time it runs.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;

class CompositionPostEditorFragment$9 implements Runnable {
    final CompositionPostEditorFragment fragment;

    CompositionPostEditorFragment$9(CompositionPostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (Utils.isDead(this.fragment)) return;
        Utils.showKeyboard(this.fragment.getActivity(), this.fragment.editText);
    }
}
