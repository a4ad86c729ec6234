/*
 * Copies the fragment's four state fields into a Bundle and back, using the field names as keys.
 * The helper is built with a class-specific key prefix and an empty bundler map. save writes the
 * superclass state first, and restore reads this class's fields before delegating up.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class ProfileTabsFragment$$Icepick<T extends ProfileTabsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.fragments.ProfileTabsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so the fields keep their initial values.
    if (state == null) {
      return;
    }
    target.mLastTabPosition = HELPER.getInt(state, "mLastTabPosition");
    target.mFeedMode = (FeedFragment.FeedMode) HELPER.getParcelable(state, "mFeedMode");
    target.mFeedModeEnabled = HELPER.getBoolean(state, "mFeedModeEnabled");
    target.mTrackTabPosition = HELPER.getBoxedInt(state, "mTrackTabPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putInt(state, "mLastTabPosition", target.mLastTabPosition);
    HELPER.putParcelable(state, "mFeedMode", target.mFeedMode);
    HELPER.putBoolean(state, "mFeedModeEnabled", target.mFeedModeEnabled);
    HELPER.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition);
  }
}
