/*
 * Saves and restores the fragment's mDontShowAgain flag in a Bundle through an Icepick Injector
 * helper, under the key "mDontShowAgain".
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PhotoChooserWebTutorialDialogFragment$$Icepick<T extends PhotoChooserWebTutorialDialogFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null state means nothing was saved, so the target keeps its current value and the
    // superclass restore is skipped too.
    if (state == null) {
      return;
    }
    target.mDontShowAgain = H.getBoolean(state, "mDontShowAgain");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mDontShowAgain", target.mDontShowAgain);
  }
}
