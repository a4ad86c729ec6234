/*
 * Saves and restores three fields of a ResultFragment in an Android Bundle: the post-processing
 * map, the result-shown flag and the volume. save lets the superclass write first and then adds
 * these fields. restore reads them back before handing on to the superclass. H is built with a
 * class-name prefix and the shared BUNDLERS map.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ResultFragment$$Icepick<T extends ResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the fields keep the values they were created with.
    if (state == null) return;
    target.mHasPostprocessingMap = (HashMap) H.getSerializable(state, "mHasPostprocessingMap");
    target.mResultScreenShown = H.getBoolean(state, "mResultScreenShown");
    target.mVolume = H.getFloat(state, "mVolume");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mHasPostprocessingMap", target.mHasPostprocessingMap);
    H.putBoolean(state, "mResultScreenShown", target.mResultScreenShown);
    H.putFloat(state, "mVolume", target.mVolume);
  }
}
