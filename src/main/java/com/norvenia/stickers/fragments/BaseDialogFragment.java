/*
 * Lets Icepick restore fields into this dialog in onCreate and save them on state save, so
 * subclasses keep marked fields when the dialog is recreated.
 */
package com.norvenia.stickers.fragments;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import icepick.Icepick;

/**
 * Base of the sticker module's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring right after super.onCreate means a subclass that calls super first already
        // sees its restored fields.
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }
}
