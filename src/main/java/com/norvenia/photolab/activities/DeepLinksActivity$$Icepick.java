/*
 * Copies four fields of a DeepLinksActivity into a saved-state Bundle and back, keyed by field
 * name through the helper H. save writes the BaseActivity fields first and then these four.
 * restore reads these four and then hands off to BaseActivity.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class DeepLinksActivity$$Icepick<T extends DeepLinksActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.DeepLinksActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    // The cast assumes save stored an Intent under this key.
    target.mViewIntent = (Intent) H.getParcelable(state, "mViewIntent");
    target.mFollowed = H.getBoolean(state, "mFollowed");
    target.mSyncFollow = H.getBoolean(state, "mSyncFollow");
    // Each key string must match the one in save exactly, or the value is not carried over.
    target.mSessionId = H.getDouble(state, "mSessionId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mViewIntent", target.mViewIntent);
    H.putBoolean(state, "mFollowed", target.mFollowed);
    H.putBoolean(state, "mSyncFollow", target.mSyncFollow);
    H.putDouble(state, "mSessionId", target.mSessionId);
  }
}
