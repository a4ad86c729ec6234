/*
 * Writes the fragment's progress event into a Bundle on save and reads it back on restore, keyed
 * through a helper that holds a class-specific prefix. Restore does nothing when the bundle is
 * null.
 */
package com.norvenia.photolab.fragments;

// Generated code from Icepick. Do not modify!
public class PostprocessingProgressFragment$$Icepick<T extends com.norvenia.photolab.fragments.PostprocessingProgressFragment> extends icepick.Injector.Object<T> {
  private static final java.util.Map<String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<String, icepick.Bundler<?>>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("com.norvenia.photolab.fragments.PostprocessingProgressFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    if (state == null) {
      return;
    }
    // This field is restored before the parent injector runs, while save runs the parent first and
    // then writes the field.
    target.mProgressEvent = (com.norvenia.photolab.events.ProcessingProgressEvent) H.getParcelable(state, "mProgressEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mProgressEvent", target.mProgressEvent);
  }
}
