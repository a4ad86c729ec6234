/*
 * Copies the fragment's saved fields to and from an Android Bundle for the icepick library. Save
 * writes the variant list, the scroll offset, both selection indices and the processing flag, and
 * restore reads them back into the target under the same field-name keys, using the helper built
 * with this class's key prefix.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ConstructorVariantsFragment$$Icepick<T extends ConstructorVariantsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.ConstructorVariantsFragment$$Icepick.", BUNDLERS);
  /**
   * With no saved state it returns without touching the target, so a first launch keeps the field
   * defaults. Otherwise the fields are read first and the parent restore runs last.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mVariants = H.getParcelableArrayList(state, "mVariants");
    target.mScrollDx = H.getInt(state, "mScrollDx");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mExtraPhotoActiveIndex = H.getInt(state, "mExtraPhotoActiveIndex");
    target.mIsCurrentlyProcessing = H.getBoolean(state, "mIsCurrentlyProcessing");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mVariants", target.mVariants);
    H.putInt(state, "mScrollDx", target.mScrollDx);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putInt(state, "mExtraPhotoActiveIndex", target.mExtraPhotoActiveIndex);
    H.putBoolean(state, "mIsCurrentlyProcessing", target.mIsCurrentlyProcessing);
  }

}
