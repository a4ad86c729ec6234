/*
 * Saves and restores CompositionEffectActivity's single @State field, the template model, as a
 * parcelable through the Icepick helper. The base class state is written before this field on save
 * and read after it on restore, and a null bundle leaves the field untouched.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings("unchecked")
public class CompositionEffectActivity$$Icepick<T extends CompositionEffectActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionEffectActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mTemplateModel = H.getParcelable(state, "mTemplateModel");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
  }
}
