package com.norvenia.stickers.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;

/**
 * Implemented by the host activity. Returns the view to insert and the toolbar inside it to wire
 * up.
 */
public interface EditTextDialogFragment$ToolbarCreator {
    Pair<View, Toolbar> createToolbar(ViewGroup root, int backIcon, View.OnClickListener backListener, int title);
}
