/*
 * Handles the keyboard back event from the EditTextBackEvent field: logs it with the flag false,
 * using the content group's context, then ends editing without applying through finishEditing,
 * which calls onEditCanceled and dismisses.
 */
package com.norvenia.stickers.fragments;

import android.view.ViewGroup;

import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.view.EditTextBackEvent;

class EditTextDialogFragment$7 implements EditTextBackEvent.EditTextImeBackListener {

    final EditTextDialogFragment fragment;
    final ViewGroup group;

    EditTextDialogFragment$7(EditTextDialogFragment fragment, ViewGroup group) {
        this.fragment = fragment;
        this.group = group;
    }

    @Override
    public final void onImeBack() {
        if (Utils.isFragmentDead(fragment)) {
            return;
        }

        AnalyticsHelper.logBackButton(group.getContext(), false, EditTextDialogFragment.TAG);
        fragment.finishEditing();
    }
}
