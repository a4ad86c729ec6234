/*
 * Saves and restores CropNRotateActivity's mExtras Bundle in the instance state through H,
 * together with the base activity's fields.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CropNRotateActivity$$Icepick<T extends CropNRotateActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CropNRotateActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // The whole launch extras Bundle is restored as one value, so onCreate can rebuild the
    // fragment's arguments after recreation.
    target.mExtras = H.getBundle(state, "mExtras");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBundle(state, "mExtras", target.mExtras);
  }
}
