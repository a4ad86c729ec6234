/*
 * Saves and restores CompositionMultiphotoSetupActivity's three @State fields: the "more" expanded
 * flag, the processing result event and the Fixed value. Each is keyed by its field name through
 * the Icepick helper. save calls the base class first, while restore sets these fields before the
 * base class, and a null bundle returns early with nothing changed.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.Fixed;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings("unchecked")
public class CompositionMultiphotoSetupActivity$$Icepick<T extends CompositionMultiphotoSetupActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionMultiphotoSetupActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mMoreExpanded = H.getBoolean(state, "mMoreExpanded");
    target.mProcessingResultEvent = H.getParcelable(state, "mProcessingResultEvent");
    // With a saved bundle, this assignment replaces the activity's Fixed.create(-1) field default
    // with whatever was saved.
    target.mFixed = H.getParcelable(state, "mFixed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mMoreExpanded", target.mMoreExpanded);
    H.putParcelable(state, "mProcessingResultEvent", target.mProcessingResultEvent);
    H.putParcelable(state, "mFixed", target.mFixed);
  }
}
