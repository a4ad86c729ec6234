/*
 * A RecyclerView whose touch scrolling can be switched off, and whose pre-IME key events can be
 * offered to a listener first.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ExtendedRecyclerView extends RecyclerView {

    private boolean scrollingEnabled = true;

    private View.OnKeyListener preImeKeyListener;

    public ExtendedRecyclerView(Context context) {
        super(context);
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollingEnabled(boolean isEnabled) {
        this.scrollingEnabled = isEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // When the flag is off, the short-circuit skips super entirely, so touches are neither
        // handled here nor intercepted from children; both methods need the check for this to
        // hold.
        return scrollingEnabled && super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollingEnabled && super.onInterceptTouchEvent(e);
    }

    public void setOnDispatchKeyEventPreImeListener(View.OnKeyListener onKeyListener) {
        this.preImeKeyListener = onKeyListener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The listener sees the event before the input method and before super, and returning true
        // keeps super from running. A null event is reported with key code -1.
        return (preImeKeyListener != null && preImeKeyListener.onKey(this, event != null ?  event.getKeyCode() : -1, event)) || super.dispatchKeyEventPreIme(event);
    }
}
