/*
 * Saves and restores the fragment's activeIndex and mShowFabImmediately fields in a Bundle through
 * Icepick's shared Injector helper, keyed by field name. save stores the superclass state first
 * and then these fields; restore reads these fields first and then hands on to the superclass.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CropNRotateFragment$$Icepick<T extends CropNRotateFragment> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper        H       = new Injector.Helper(
            "com.norvenia.photolab.fragments.CropNRotateFragment$$Icepick.", BUNDLERS);

    @Override
    public void restore(T target, Bundle state) {
        // A null state, as on first creation, leaves both fields at their defaults and also skips
        // the superclass restore.
        if (state == null) return;
        target.activeIndex = H.getInt(state, "activeIndex");
        target.mShowFabImmediately = H.getBoolean(state, "mShowFabImmediately");
        super.restore(target, state);
    }

    @Override
    public void save(T target, Bundle state) {
        super.save(target, state);
        H.putInt(state, "activeIndex", target.activeIndex);
        H.putBoolean(state, "mShowFabImmediately", target.mShowFabImmediately);
    }
}
