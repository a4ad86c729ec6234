/*
 * Back and up handler for the description editor. It first closes an open hashtag popup. It then
 * shows the leave dialog when the description holds unsaved changes, and otherwise reports the
 * press as not handled.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.utils.Utils;

class CompositionPostEditorFragment$6 implements BaseActivity.OnBackPressedListener {
    final CompositionPostEditorFragment fragment;
    final ToolbarActivity activity;
    final String initialDescription;
    final boolean isEdit;

    CompositionPostEditorFragment$6(CompositionPostEditorFragment fragment, boolean isEdit, String initialText, ToolbarActivity activity) {
        this.fragment = fragment;
        this.isEdit = isEdit;
        this.initialDescription = initialText;
        this.activity = activity;
    }

    @Override
    public final boolean handleBackPressed(boolean isUp) {
        if (Utils.isDead(this.fragment)) {
            return false;
        }

        if (this.fragment.autocomplete != null && this.fragment.autocomplete.popup.popupWindow.isShowing()) {
            this.fragment.autocomplete.dismissPopup();
            // A plain back press is used up by closing the popup, while an up press goes on to the
            // change check.
            if (!isUp) {
                return true;
            }
        }

        String description = this.fragment.editText.getText().toString().trim();
        // A new post counts as edited when any non-blank text exists. An edit counts as edited
        // only when the trimmed text differs from the initial description, with isTextUnchanged
        // treating two empty values as equal.
        boolean edited = this.isEdit
                ? !CompositionPostEditorFragment.isTextUnchanged(description, this.initialDescription)
                : description.length() > 0;

        if (edited) {
            LeaveDialogFragment.showLeaveDialog(this.activity, true, isUp);
            // Returning true reports the press as handled after the leave dialog is shown, with
            // isUp passed along.
            return true;
        }

        // No unsaved changes, so the press is reported as not handled.
        return false;
    }
}
