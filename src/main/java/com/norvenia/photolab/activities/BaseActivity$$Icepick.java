/*
 * Saves and restores BaseActivity's two @State booleans, mUpgrading and mLastHasPro, in a Bundle
 * through the Icepick Helper, using the field names as keys. restore returns at once on a null
 * bundle; otherwise it reads these keys before handing off to the parent injector, while save
 * calls the parent first and then writes.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity$$Icepick<T extends BaseActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.activities.BaseActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mUpgrading = HELPER.getBoolean(state, "mUpgrading");
    target.mLastHasPro = HELPER.getBoolean(state, "mLastHasPro");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putBoolean(state, "mUpgrading", target.mUpgrading);
    HELPER.putBoolean(state, "mLastHasPro", target.mLastHasPro);
  }
}
