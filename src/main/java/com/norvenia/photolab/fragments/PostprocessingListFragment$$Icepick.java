/*
 * Copies the fragment's two @State fields into and out of a Bundle, storing each as a parcelable
 * under its field name, with superclass state handled by the parent injector.
 */
package com.norvenia.photolab.fragments;

// Generated code from Icepick. Do not modify!
public class PostprocessingListFragment$$Icepick<T extends com.norvenia.photolab.fragments.PostprocessingListFragment> extends icepick.Injector.Object<T> {
  private static final java.util.Map<java.lang.String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("com.norvenia.photolab.fragments.PostprocessingListFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    // A null Bundle means nothing was saved, so the fields and the superclass state are left
    // unchanged.
    if (state == null) {
      return;
    }
    target.mPostprocessingKind = H.getParcelable(state, "mPostprocessingKind");
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
  }
}
