/*
 * Task queued by postMainPlusImageUpdate with a 50 ms delay; when it runs it skips a dead fragment
 * and otherwise refreshes the plus control's main image if the control exists.
 */
package com.norvenia.stickers.fragments;

import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.utils.Utils;

class AbsEditorFragment$3 implements Runnable {
    final AbsEditorFragment fragment;

    AbsEditorFragment$3(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (Utils.isFragmentDead(this.fragment)) return;
        PlusControl plusControl = this.fragment.editor.plusControl;
        if (plusControl != null) {
            plusControl.setMainPlusImage();
        }
    }
}
