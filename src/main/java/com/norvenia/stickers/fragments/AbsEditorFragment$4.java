/*
 * Shared click handler for the editor controls that forwards the view id to onControlClick,
 * ignoring clicks within 500 ms of the last counted click.
 */
package com.norvenia.stickers.fragments;

import android.os.SystemClock;
import android.view.View;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.R.id;

class AbsEditorFragment$4 implements View.OnClickListener {
    long lastClickTime;
    final AbsEditorFragment fragment;

    AbsEditorFragment$4(AbsEditorFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFragmentDead(this.fragment)) return;
        // Add clicks never restart the window: after another control at 1000 ms, add at 1300 is
        // ignored, while add at 1500 and again at 1510 both pass.
        if (SystemClock.uptimeMillis() - this.lastClickTime >= 500) {
            int id = v.getId();
            this.fragment.onControlClick(id);
            if (id != R.id.add) {
                this.lastClickTime = SystemClock.uptimeMillis();
            }
        }
    }
}
