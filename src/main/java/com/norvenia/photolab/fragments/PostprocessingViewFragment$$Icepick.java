/*
 * Saves and restores the fragment's mResultInfo as a Parcelable, keyed through helper H by a fixed
 * class prefix plus the field name, and chains to the superclass injector for inherited fields.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.ResultInfo;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PostprocessingViewFragment$$Icepick<T extends PostprocessingViewFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PostprocessingViewFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the target keeps its current value.
    if (state == null) {
      return;
    }
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
