/*
 * Back-stack listener for the fragment's child manager: it forwards each change to the fragment's
 * onBackStackChanged hook and then, unless a panel swap asked to skip it, re-syncs focus, toolbar,
 * plus icon and popups with whatever panel now sits in R.id.bottom_panel.
 */
package com.norvenia.stickers.fragments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.stickers.R;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EmptyRootPanel;
import com.norvenia.stickers.models.EditorMode;
import com.norvenia.stickers.utils.Utils;

class AbsEditorFragment$2 implements FragmentManager.OnBackStackChangedListener {
    final AbsEditorFragment fragment;

    AbsEditorFragment$2(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBackStackChanged() {
        if (Utils.isFragmentDead(this.fragment)) return;

        this.fragment.onBackStackChanged();

        // A true flag absorbs exactly one change and is reset, yet that change still reached the
        // fragment hook above.
        if (!this.fragment.skipBackStackHandling) {
            FragmentManager manager = this.fragment.getChildFragmentManager();
            if (manager != null) {
                Utils.beginDelayedTransition(this.fragment.collageView);
                Fragment panel = manager.findFragmentById(R.id.bottom_panel);
                // Returning to the empty root panel drops the sticker selection without animation.
                if (panel instanceof EmptyRootPanel) {
                    this.fragment.collageView.clearFocus(false, false);
                    this.fragment.collageView.invalidate();
                }

                EditPanel.bindToolbar(this.fragment.getEditorToolbar(), panel);
                if (this.fragment.collageView.getFocusedSticker() == null) {
                    if (this.fragment.editor.editorMode.getMode() == EditorMode.Mode.TEXT) {
                        // In text mode, an unchanged count while an add is pending means no text
                        // sticker was kept, e.g. 3 before the add and 3 now, so the add counts as
                        // cancelled.
                        if (this.fragment.editor.collageView.getStickersCount() == this.fragment.stickersCountBeforeAdd && this.fragment.awaitingNewSticker) {
                            this.fragment.onTextAddCancelled();
                        }
                        this.fragment.awaitingNewSticker = false;
                    }
                    this.fragment.postMainPlusImageUpdate();
                    this.fragment.hidePopups();
                }
            }
        } else {
            this.fragment.skipBackStackHandling = false;
        }
    }
}
