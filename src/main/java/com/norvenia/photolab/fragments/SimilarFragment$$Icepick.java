/*
 * Saves and restores SimilarFragment's mSessionId as a double in a Bundle. It works through a
 * helper built with a class-specific prefix and an empty bundler map, and the superclass state is
 * handled around it.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SimilarFragment$$Icepick<T extends SimilarFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.fragments.SimilarFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With a null Bundle there is nothing to read, so the field keeps its current value.
    if (state == null) { return; }
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
  }
}
