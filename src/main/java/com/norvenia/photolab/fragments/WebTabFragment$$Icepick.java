/*
 * Saves the five @State fields of WebTabFragment into a Bundle and reads them back, keyed by field
 * name through the shared helper H. save writes the superclass state first and restore reads it
 * last, so the parent injector's keys are written before these and read after them.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WebTabFragment$$Icepick<T extends com.norvenia.photolab.fragments.WebTabFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.WebTabFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means there is no saved state, so the fields keep their current values.
    if (state == null) {
      return;
    }
    target.mOnPageSelected = H.getBoolean(state, "mOnPageSelected");
    target.mClearHistory = H.getBoolean(state, "mClearHistory");
    target.mMainUrl = H.getString(state, "mMainUrl");
    target.mCurrentUrl = H.getString(state, "mCurrentUrl");
    target.mJsCallbackFunc = H.getString(state, "mJsCallbackFunc");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mOnPageSelected", target.mOnPageSelected);
    H.putBoolean(state, "mClearHistory", target.mClearHistory);
    H.putString(state, "mMainUrl", target.mMainUrl);
    H.putString(state, "mCurrentUrl", target.mCurrentUrl);
    H.putString(state, "mJsCallbackFunc", target.mJsCallbackFunc);
  }
}
