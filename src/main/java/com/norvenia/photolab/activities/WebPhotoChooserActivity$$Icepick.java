/*
 * Saves and restores the @State field mSessionId of WebPhotoChooserActivity as a double in a
 * Bundle, chaining to the BaseActivity bundler for inherited state. restore does nothing on a null
 * bundle, so the field keeps its initial value on a fresh launch.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WebPhotoChooserActivity$$Icepick<T extends WebPhotoChooserActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.WebPhotoChooserActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
