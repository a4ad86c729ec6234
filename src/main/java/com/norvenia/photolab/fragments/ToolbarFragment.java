package com.norvenia.photolab.fragments;

import android.os.Bundle;
import android.os.SystemClock;

import androidx.fragment.app.Fragment;

import icepick.Icepick;

/**
 * Base of the screens shown inside a toolbar activity. Subclasses stamp lastClickTime (on the
 * elapsedRealtime clock) when a click starts an action; for a short time after that further
 * clicks are blocked, so a quick double tap does not start the action twice.
 */
public class ToolbarFragment extends Fragment {

    /**
     * How long after a stamped click further clicks are blocked.
     */
    static final long CLICK_BLOCK_INTERVAL_MS = 1000L;

    /**
     * elapsedRealtime of the last click that started an action; 0 when none, or after a
     * subclass cleared it to allow the next click at once.
     */
    public long lastClickTime;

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

    public final boolean isClickBlocked() {
        return lastClickTime != 0L
                && SystemClock.elapsedRealtime() - lastClickTime < CLICK_BLOCK_INTERVAL_MS;
    }
}
