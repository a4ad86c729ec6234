/*
 * State saver for CompositionPostPreviewFragment that writes and restores the @State field mVolume
 * as a float in a Bundle, chaining to the superclass injector for inherited state.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionPostPreviewFragment$$Icepick<T extends CompositionPostPreviewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.CompositionPostPreviewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle leaves mVolume unchanged and skips the superclass restore.
    if (state == null) {
      return;
    }
    target.mVolume = H.getFloat(state, "mVolume");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putFloat(state, "mVolume", target.mVolume);
  }
}
