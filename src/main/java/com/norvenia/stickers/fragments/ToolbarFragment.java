package com.norvenia.stickers.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import icepick.Icepick;

/**
 * Base of the sticker module's fragments. fragmentDead is true while the fragment has no view or
 * is detached, so callbacks arriving late can return early; ignoreClicks lets a subclass drop
 * clicks, e.g. during a transition.
 */
public class ToolbarFragment extends Fragment {
    protected boolean fragmentDead = true;
    protected boolean ignoreClicks = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        fragmentDead = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        fragmentDead = false;
    }

    @Override
    public void onDestroyView() {
        fragmentDead = true;
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        fragmentDead = true;
        super.onDetach();
    }
}
