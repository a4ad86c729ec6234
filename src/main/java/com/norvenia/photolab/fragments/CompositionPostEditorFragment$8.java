/*
 * Accessibility delegate used to detect cursor moves in the editor: each text-selection-changed
 * event schedules a popup check on the editor's message queue.
 */
package com.norvenia.photolab.fragments;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.norvenia.photolab.utils.Utils;

class CompositionPostEditorFragment$8 extends View.AccessibilityDelegate {
    final CompositionPostEditorFragment fragment;

    CompositionPostEditorFragment$8(CompositionPostEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void sendAccessibilityEvent(final View host, int eventType) {
        // Forwarding to super first keeps the normal accessibility event handling.
        super.sendAccessibilityEvent(host, eventType);
        if (Utils.isDead(this.fragment)) return;

        if (eventType == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
            // Posting defers the check until the current event handling has returned.
            this.fragment.editText.post(new CompositionPostEditorFragment$8$1(this));
        }
    }
}
