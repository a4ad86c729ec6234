/*
 * Copies MainTabsFragment's two tab-id fields into and out of a Bundle through an Icepick helper,
 * whose key prefix keeps these entries apart from other classes' keys. save writes after the
 * superclass; restore reads before delegating upward.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MainTabsFragment$$Icepick<T extends MainTabsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.MainTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so both fields keep their -1 defaults.
    if (state == null) return;
    target.mTargetTabId = H.getInt(state, "mTargetTabId");
    target.mLastTabId = H.getInt(state, "mLastTabId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mTargetTabId", target.mTargetTabId);
    H.putInt(state, "mLastTabId", target.mLastTabId);
  }
}
