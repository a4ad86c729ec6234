/*
 * Closes the album popup when its button is tapped; the dismiss listener then reports it hidden.
 */
package com.norvenia.photolab.controls;

import android.view.View;

class AlbumPicker$2 implements View.OnClickListener {
    final AlbumPicker picker;

    AlbumPicker$2(AlbumPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View btnRoot) {
        picker.popupWindow.dismiss();
    }
}
