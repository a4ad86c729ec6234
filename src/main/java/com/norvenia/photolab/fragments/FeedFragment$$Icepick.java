/*
 * Saves FeedFragment's mFeedMode into a Bundle under "mFeedMode" and restores it, chaining to the
 * parent injector; save calls the parent first, restore calls it after reading the field.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FeedFragment$$Icepick<T extends FeedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper helper = new Injector.Helper("com.norvenia.photolab.fragments.FeedFragment$$Icepick.", BUNDLERS);

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the field keeps its current value.
    if (state == null) return;
    target.mFeedMode = (FeedFragment.FeedMode) helper.getParcelable(state, "mFeedMode");
    super.restore(target, state);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putParcelable(state, "mFeedMode", target.mFeedMode);
  }
}
