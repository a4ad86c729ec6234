/*
 * Copies the fragment's mSessionId into a saved-state Bundle and back through the Icepick helper.
 * restore leaves fields alone when there is no bundle, and otherwise sets the field before handing
 * on to the superclass. save lets the superclass write first, then adds the field.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WAStickersTabFragment$$Icepick<T extends WAStickersTabFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.wastickers.fragments.WAStickersTabFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
