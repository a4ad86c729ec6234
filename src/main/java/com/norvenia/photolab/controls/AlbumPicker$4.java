/*
 * Reports the picker hidden whenever the popup closes, whether by item, button, outside touch or
 * dismiss().
 */
package com.norvenia.photolab.controls;

import android.widget.PopupWindow;

class AlbumPicker$4 implements PopupWindow.OnDismissListener {
    final AlbumPicker picker;

    AlbumPicker$4(AlbumPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onDismiss() {
        picker.callback.onPickerVisibilityChanged(false);
    }
}
