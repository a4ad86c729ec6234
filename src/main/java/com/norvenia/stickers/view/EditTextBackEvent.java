/*
 * Text field that reports the back key to a registered callback before the input method handles
 * it, so callers can react when the user dismisses the keyboard.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * EditView with a listener for Ime back events (emulated)
 */
public class EditTextBackEvent extends AppCompatEditText {

    private EditTextImeBackListener imeBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the key-up of back is consumed, and only when a listener is set; the key-down
            // and every other key go to dispatchKeyEvent, whose result is returned.
            if (event.getAction() == KeyEvent.ACTION_UP && imeBackListener != null) {
                imeBackListener.onImeBack();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        imeBackListener = listener;
    }

    public interface EditTextImeBackListener {
        void onImeBack();
    }

}
