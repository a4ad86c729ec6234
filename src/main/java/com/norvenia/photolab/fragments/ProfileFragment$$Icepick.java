/*
 * Saves and restores ProfileFragment's trackLoginSkip flag in a Bundle, and chains to the parent
 * injector's save and restore.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ProfileFragment$$Icepick<T extends ProfileFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ProfileFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state leaves trackLoginSkip at its current value, and the parent restore is skipped
    // too.
    if (state == null) {
      return;
    }
    target.trackLoginSkip = H.getBoolean(state, "trackLoginSkip");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "trackLoginSkip", target.trackLoginSkip);
  }
}
