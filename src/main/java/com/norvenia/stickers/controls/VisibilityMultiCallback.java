package com.norvenia.stickers.controls;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Lets one drawable (e.g. an animated sticker) be shown by several views: callbacks go to every
 * registered view, and the drawable counts as visible while any of them shows it.
 */
public class VisibilityMultiCallback implements Drawable.Callback {
    private final ArrayList<Drawable.Callback> callbacks = new ArrayList<>();
    private final ArrayList<Boolean> visibilities = new ArrayList<>();

    public void add(Drawable.Callback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            visibilities.add(Boolean.TRUE);
        }
    }

    public void remove(Drawable.Callback callback) {
        int index = callbacks.indexOf(callback);
        if (index >= 0) {
            callbacks.remove(index);
            visibilities.remove(index);
        }
    }

    /**
     * Records whether who shows the drawable, and answers whether any registered callback does.
     */
    public boolean updateVisibility(Drawable.Callback who, boolean visible) {
        int index = callbacks.indexOf(who);
        if (index >= 0) {
            visibilities.set(index, visible);
        }
        for (Boolean v : visibilities) {
            if (v) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        for (Drawable.Callback callback : new ArrayList<>(callbacks)) {
            callback.invalidateDrawable(who);
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        for (Drawable.Callback callback : new ArrayList<>(callbacks)) {
            callback.scheduleDrawable(who, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        for (Drawable.Callback callback : new ArrayList<>(callbacks)) {
            callback.unscheduleDrawable(who, what);
        }
    }
}
