/*
 * Toolbar navigation handler: logs the back action with the flag set to true, setting it apart
 * from the hardware and keyboard back paths, then cancels editing through finishEditing.
 */
package com.norvenia.stickers.fragments;

import android.view.View;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;

class EditTextDialogFragment$4 implements View.OnClickListener {

    final EditTextDialogFragment fragment;

    EditTextDialogFragment$4(EditTextDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if (Utils.isFragmentDead(fragment)) {
            return;
        }
        AnalyticsHelper.logBackButton(view.getContext(), true, EditTextDialogFragment.TAG);
        fragment.finishEditing();
    }
}
