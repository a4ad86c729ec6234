package com.norvenia.stickers.utils.toast;

import android.view.View;
import android.widget.Toast;

/**
 * A Toast that can be dismissed and re-shown; show and dismiss never throw when the window is
 * already gone.
 */
public class ToastCompat {
    private final Toast toast;

    public ToastCompat(Toast toast) {
        this.toast = toast;
    }

    public void show() {
        try {
            toast.show();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void dismiss() {
        try {
            toast.cancel();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        toast.setGravity(gravity, xOffset, yOffset);
    }

    public void setView(View view) {
        toast.setView(view);
    }

    public View getView() {
        return toast.getView();
    }

    public void setDuration(int duration) {
        toast.setDuration(duration);
    }

    /**
     * Keeps the toast up for the long duration.
     */
    public void setDuration() {
        toast.setDuration(Toast.LENGTH_LONG);
    }

    public Toast getToast() {
        return toast;
    }
}
