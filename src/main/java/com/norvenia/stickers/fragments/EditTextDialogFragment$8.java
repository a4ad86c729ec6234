/*
 * Text watcher for the editor that enforces a line limit and keeps the apply item and the listener
 * in step with the text. beforeTextChanged snapshots the text and the change position.
 * afterTextChanged rolls back to that snapshot when the line count exceeds maxLines. onTextChanged
 * toggles the apply item, forwards the text and may show a one-time hint toast.
 */
package com.norvenia.stickers.fragments;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.toast.SafeToast;
import com.norvenia.stickers.R.layout;

class EditTextDialogFragment$8 implements TextWatcher {

    final EditTextDialogFragment fragment;
    final int maxLines;

    private String previousText;
    /**
     * Offset where the last change started, restored as the cursor after a rollback; e.g. a paste
     * at offset 12 that adds too many lines leaves the cursor at 12.
     */
    private int cursorPosition = 0;

    EditTextDialogFragment$8(EditTextDialogFragment fragment, int maxLines) {
        this.fragment = fragment;
        this.maxLines = maxLines;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (s != null && !Utils.isFragmentDead(fragment)) {
            previousText = s.toString();
            cursorPosition = start;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (Utils.isFragmentDead(fragment)) {
            return;
        }

        // Detached while restoring so setText does not re-enter this watcher; reattached below
        // whether or not a rollback happened.
        fragment.editText.removeTextChangedListener(this);
        if (fragment.editText.getLineCount() > maxLines && previousText != null) {
            fragment.editText.setText(previousText);
            fragment.editText.setSelection(cursorPosition);
            // The restoring setText ran with this watcher removed, so this is called by hand to
            // refresh the apply item and the listener.
            onTextChanged(fragment.editText.getText(), 0, 0, previousText.length());
        }
        fragment.editText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int count, int after) {
        if (s != null && !Utils.isFragmentDead(fragment)) {
            String newText = s.toString();
            Menu menu = fragment.toolbar.getMenu();
            if (menu != null) {
                MenuItem item = menu.findItem(R.id.button_apply);
                // Visible only when the text has non-whitespace characters.
                boolean visible = newText != null && newText.trim().length() > 0;
                if (item != null && item.isVisible() != visible) {
                    item.setVisible(visible);
                }
            }

            if (fragment.listener != null) {
                fragment.listener.onTextChanged(newText);

                // Shown at most once, tracked by toastShown, which the fragment saves. It fires
                // for single-line text over 20 code points and only while a listener is set.
                if (!fragment.toastShown &&
                    newText.codePointCount(0, newText.length()) > 20 &&
                    !newText.contains("\n")) {
                    fragment.toastShown = true;
                    @SuppressLint("InflateParams") View layout = LayoutInflater.from(fragment.getContext()).inflate(R.layout.stckr_enter_notification, null, false);
                    Toast toast = SafeToast.create(fragment.getContext(), layout);
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Utils.dpToPx(80));
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

}
