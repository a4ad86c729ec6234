/*
 * Saves and restores the fragment's two @State fields in a Bundle, under keys prefixed with this
 * class's full name through the shared helper. On save the superclass writes its state first and
 * then these fields are added. On restore these fields are read first and then the superclass
 * restores its own; a null bundle skips restoring altogether.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoMultiListFragment$$Icepick<T extends PhotoMultiListFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PhotoMultiListFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mIsPostprocessing = H.getBoolean(state, "mIsPostprocessing");
    // The map comes back as a plain Serializable and is cast to the field's HashMap type, so the
    // stored value must be the map written by save.
    target.mPendingPhotoSelectedEvents = (java.util.HashMap<java.lang.String, com.norvenia.photolab.fragments.PhotoMultiListFragment.PendingPhotoSelectedEvent>) H.getSerializable(state, "mPendingPhotoSelectedEvents");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mIsPostprocessing", target.mIsPostprocessing);
    H.putSerializable(state, "mPendingPhotoSelectedEvents", target.mPendingPhotoSelectedEvents);
  }
}
