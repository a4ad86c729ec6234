/*
 * Floating action button that shows its content description as a toast to its left on long press.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HintedFAB extends FloatingActionButton {
    public HintedFAB(Context context) {
        super(context);
        initHint();
    }

    public HintedFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHint();
    }

    public HintedFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHint();
    }

    private void initHint() {
        // The adapter is kept in no field; it stays reachable as the button's long-click listener.
        new HintedAdapter(this, Gravity.LEFT);
    }
}
