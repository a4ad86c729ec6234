/*
 * Copies the two @State fields of ResultProgressFragment, the interstitial-shown flag and the
 * progress event, into a Bundle on save and back onto the fragment on restore, passing to the
 * superclass injector in each direction.
 */
package com.norvenia.photolab.fragments;

//@formatter:off
public class ResultProgressFragment$$Icepick<T extends com.norvenia.photolab.fragments.ResultProgressFragment> extends icepick.Injector.Object<T> {
  private static final java.util.Map<String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<String, icepick.Bundler<?>>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("com.norvenia.photolab.fragments.ResultProgressFragment$$Icepick.",BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    // A null bundle means nothing was saved, so the fields keep their constructor values.
    if (state == null) {
      return;
    }
    target.mInterstitialWasShown = H.getBoolean(state, "mInterstitialWasShown");
    target.mProgressEvent = H.getParcelable(state, "mProgressEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mInterstitialWasShown", target.mInterstitialWasShown);
    H.putParcelable(state, "mProgressEvent", target.mProgressEvent);
  }
}
//@formatter:on
