/*
 * Saves and restores CompositionInfoActivity's single @State field, the composition model, as a
 * parcelable through the Icepick helper. On save the base class state is written before this
 * field; on restore this field is read before the base class, and a null bundle returns early.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings("unchecked")
public class CompositionInfoActivity$$Icepick<T extends CompositionInfoActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionInfoActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCompositionModel = H.getParcelable(state, "mCompositionModel");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
  }
}
