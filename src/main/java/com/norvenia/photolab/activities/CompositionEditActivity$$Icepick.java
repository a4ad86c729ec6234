/*
 * Saves and restores CompositionEditActivity's two @State fields, the composition model and the
 * current description, through the Icepick helper H. save writes the base class state first, and
 * restore reads these fields before handing the bundle to the base class.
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
public class CompositionEditActivity$$Icepick<T extends CompositionEditActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionEditActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle there is nothing to restore, so the fields keep whatever the activity
    // already holds and the base class restore is skipped too.
    if (state == null) {
      return;
    }
    target.mCompositionModel = H.getParcelable(state, "mCompositionModel");
    target.mCurrentDescription = H.getString(state, "mCurrentDescription");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    H.putString(state, "mCurrentDescription", target.mCurrentDescription);
  }
}
