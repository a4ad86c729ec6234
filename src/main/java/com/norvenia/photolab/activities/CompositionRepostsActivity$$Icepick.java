/*
 * Saves and restores CompositionRepostsActivity's two @State fields in a Bundle through H. The
 * base activity's fields go first on save and last on restore.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionRepostsActivity$$Icepick<T extends CompositionRepostsActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionRepostsActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCompositionModel = H.getParcelable(state, "mCompositionModel");
    // The field is a boxed Boolean read with getBoxedBoolean, so a null value survives the round
    // trip as "never set" rather than false.
    target.mFromDeepLink = H.getBoxedBoolean(state, "mFromDeepLink");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    H.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
  }
}
