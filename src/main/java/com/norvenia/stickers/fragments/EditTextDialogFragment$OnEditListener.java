package com.norvenia.stickers.fragments;

import android.os.Bundle;

/**
 * onTextChanged fires on every edit. onApply and onEditCanceled receive the fragment's arguments.
 */
public interface EditTextDialogFragment$OnEditListener {
    void onTextChanged(String text);
    void onApply(Bundle args);
    void onEditCanceled(Bundle args);
}
