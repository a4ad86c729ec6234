/*
 * Deferred task posted by the accessibility delegate; it reopens the hashtag popup at the current
 * cursor, but only if the fragment is still alive when it runs.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.utils.Utils;

class CompositionPostEditorFragment$8$1 implements Runnable {
    final CompositionPostEditorFragment$8 delegate;

    CompositionPostEditorFragment$8$1(CompositionPostEditorFragment$8 delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        if (Utils.isDead(this.delegate.fragment)) return;
        this.delegate.fragment.showAutocompleteIfNeeded();
    }
}
