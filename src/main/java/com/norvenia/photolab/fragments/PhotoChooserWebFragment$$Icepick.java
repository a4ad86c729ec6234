/*
 * Saves the web chooser fragment's tab, query, typed text and result offset into a Bundle, each
 * under its field's name, and reads them back on restore. save lets the superclass injector write
 * first, and restore sets these four fields before letting the superclass restore its own.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoChooserWebFragment$$Icepick<T extends PhotoChooserWebFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PhotoChooserWebFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    target.mTab = H.getString(state, "mTab");
    target.mQuery = H.getString(state, "mQuery");
    target.mCurrentEditText = H.getString(state, "mCurrentEditText");
    // The offset is an int, so it goes through getInt and putInt rather than the string calls.
    target.mResultOffset = H.getInt(state, "mResultOffset");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mTab", target.mTab);
    H.putString(state, "mQuery", target.mQuery);
    H.putString(state, "mCurrentEditText", target.mCurrentEditText);
    H.putInt(state, "mResultOffset", target.mResultOffset);
  }
}
