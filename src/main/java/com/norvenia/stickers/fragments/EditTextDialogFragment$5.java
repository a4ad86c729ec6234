/*
 * Toolbar menu handler: the apply item sends the fragment's arguments to onApply and dismisses the
 * dialog, the same path the close button takes for non-empty text. Every outcome returns false,
 * and a dead fragment or any other item does nothing.
 */
package com.norvenia.stickers.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;

class EditTextDialogFragment$5 implements Toolbar.OnMenuItemClickListener {

    final EditTextDialogFragment fragment;

    EditTextDialogFragment$5(EditTextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (Utils.isFragmentDead(fragment)) {
            return false;
        }

        if (item != null && item.getItemId() == R.id.button_apply) {
            if (fragment.listener != null) {
                fragment.listener.onApply(fragment.getArguments());
            }
            fragment.dismissAllowingStateLoss();
            return false;
        }

        return false;
    }
}
