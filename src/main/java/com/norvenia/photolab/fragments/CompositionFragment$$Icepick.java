/*
 * Icepick state injector for CompositionFragment: save writes the mPage tab into the Bundle as a
 * Serializable under key "mPage" after the superclass state, and restore reads it back into the
 * fragment before delegating upward, doing nothing when the Bundle is null.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionFragment$$Icepick<T extends CompositionFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.CompositionFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mPage = (FeedFragment.FeedType) H.getSerializable(state, "mPage");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mPage", target.mPage);
  }
}
