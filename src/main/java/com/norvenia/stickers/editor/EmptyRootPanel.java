/*
 * Root panel with an empty layout and an empty title string, so it shows no editing controls.
 */
package com.norvenia.stickers.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.norvenia.stickers.R;

public class EmptyRootPanel extends RootPanel {
    @Override
    public int getTitleRes() {
        return R.string.empty_string;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.stckr_edit_panel_empty;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returns the transaction unchanged, so this panel is never put on the back stack.
     */
    @Override
    public FragmentTransaction addToTransaction(FragmentTransaction fragmentTransaction) {
        return fragmentTransaction;
    }

    /**
     * Null leaves the snapshot empty, so restoreChanges does nothing for this panel.
     */
    @Override
    protected Bundle collectChanges() {
        return null;
    }
}
