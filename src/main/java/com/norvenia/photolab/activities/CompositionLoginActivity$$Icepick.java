/*
 * Saves and restores CompositionLoginActivity's four @State fields: the From origin as a
 * parcelable, two booleans and a long id. Each is keyed by its field name through the Icepick
 * helper. save writes the base class state first; restore reads these fields first, and with a
 * null bundle it returns without touching them or the base class.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings("unchecked")
public class CompositionLoginActivity$$Icepick<T extends CompositionLoginActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionLoginActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    // From is read back through its own CREATOR, which maps the stored ordinal to a constant.
    target.mFrom = H.getParcelable(state, "mFrom");
    target.mFromMenu = H.getBoolean(state, "mFromMenu");
    target.mExtraId = H.getLong(state, "mExtraId");
    target.mShareWithoutLogin = H.getBoolean(state, "mShareWithoutLogin");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mFrom", target.mFrom);
    H.putBoolean(state, "mFromMenu", target.mFromMenu);
    H.putLong(state, "mExtraId", target.mExtraId);
    H.putBoolean(state, "mShareWithoutLogin", target.mShareWithoutLogin);
  }
}
