/*
 * Saves and restores CompositionTagActivity's single mHashTag field in a Bundle through H,
 * alongside the base activity's state.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionTagActivity$$Icepick<T extends CompositionTagActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionTagActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mHashTag = H.getString(state, "mHashTag");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // Written after the super fields, under the field's own name, which restore reads back.
    H.putString(state, "mHashTag", target.mHashTag);
  }
}
