/*
 * Saves and restores the four @State fields of a UserFeedFragment in a Bundle through the icepick
 * Injector helper. save runs the superclass first and restore runs it last. Both use the same
 * keys, so a key renamed in one method must change in the other.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class UserFeedFragment$$Icepick<T extends UserFeedFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper helper = new Injector.Helper("com.norvenia.photolab.fragments.UserFeedFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the target keeps its field initial values, such as
    // mFeedMode ALL.
    if (state == null) {
      return;
    }
    target.mLastTabPosition = helper.getInt(state, "mLastTabPosition");
    target.mFeedMode = (FeedFragment.FeedMode) helper.getParcelable(state, "mFeedMode");
    target.mFeedModeEnabled = helper.getBoolean(state, "mFeedModeEnabled");
    target.mTrackTabPosition = helper.getBoxedInt(state, "mTrackTabPosition");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putInt(state, "mLastTabPosition", target.mLastTabPosition);
    helper.putParcelable(state, "mFeedMode", target.mFeedMode);
    helper.putBoolean(state, "mFeedModeEnabled", target.mFeedModeEnabled);
    helper.putBoxedInt(state, "mTrackTabPosition", target.mTrackTabPosition);
  }
}
