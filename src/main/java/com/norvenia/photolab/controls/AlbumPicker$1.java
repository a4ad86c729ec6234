/*
 * Forwards key events from the album list to an analytics back-key listener labelled
 * "album_picker" and returns its result.
 */
package com.norvenia.photolab.controls;

import android.view.KeyEvent;
import android.view.View;

import com.norvenia.photolab.fragments.BaseDialogFragment;

class AlbumPicker$1 implements View.OnKeyListener {
    private final BaseDialogFragment.OnAnalyticsBackKeyListener backKeyListener;
    final AlbumPicker picker;

    AlbumPicker$1(AlbumPicker picker) {
        this.picker = picker;
        // Reads picker.context, so the picker must set its context before creating this listener.
        backKeyListener =
                new BaseDialogFragment.OnAnalyticsBackKeyListener(picker.context, "album_picker");
    }

    @Override
    public boolean onKey(View list, int keyCode, KeyEvent event) {
        return backKeyListener.onKey(null, keyCode, event);
    }
}
