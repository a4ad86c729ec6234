/*
 * Extends BaseActivity's Icepick injector so that CompositionCommentsActivity also keeps its
 * composition model, as a Parcelable, and its deep-link flag across recreation. The super calls
 * handle the base class's two booleans. A null bundle leaves every field untouched.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.CompositionModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionCommentsActivity$$Icepick<T extends CompositionCommentsActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.activities.CompositionCommentsActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mCompositionModel = (CompositionModel) HELPER.getParcelable(state, "mCompositionModel");
    // The boxed form keeps a null flag apart from false; the activity treats both as not coming
    // from a deep link.
    target.mFromDeepLink = HELPER.getBoxedBoolean(state, "mFromDeepLink");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    HELPER.putParcelable(state, "mCompositionModel", target.mCompositionModel);
    HELPER.putBoxedBoolean(state, "mFromDeepLink", target.mFromDeepLink);
  }
}
