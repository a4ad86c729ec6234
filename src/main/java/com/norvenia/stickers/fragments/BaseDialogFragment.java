package com.norvenia.stickers.fragments;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the sticker module's dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
