/*
 * Saves and restores the fragment's mPendingFollow flag in a Bundle through Icepick's helper. This
 * lets a follow that was requested before login survive the fragment being recreated.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Injector for com.norvenia.photolab.fragments.ProfileHeaderFragment
public class ProfileHeaderFragment$$Icepick<T extends ProfileHeaderFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final java.lang.String H = "com.norvenia.photolab.fragments.ProfileHeaderFragment$$Icepick.";
  private static final Injector.Helper ICEPICK_HELPER = new Injector.Helper(H, BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state, as on first creation, leaves the field at its current value and also skips the
    // parent restore.
    if (state == null) return;
    target.mPendingFollow = ICEPICK_HELPER.getBoolean(state, "mPendingFollow");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    ICEPICK_HELPER.putBoolean(state, "mPendingFollow", target.mPendingFollow);
  }

}
