/*
 * Saves and restores the three boolean @State flags of WAStickersResultFragment to and from a
 * Bundle through Icepick's Injector. Each flag is keyed by its field name through Injector.Helper,
 * so a recreated fragment gets back the values it had when its state was saved.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WAStickersResultFragment$$Icepick<T extends com.norvenia.photolab.wastickers.fragments.WAStickersResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.wastickers.fragments.WAStickersResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle restores nothing and leaves the fields untouched; otherwise the three flags
    // are read before super.restore handles any inherited state.
    if (state == null) {
      return;
    }
    target.mAutoScroll = H.getBoolean(state, "mAutoScroll");
    target.mTrackedUsersStickersTabViews = H.getBoolean(state, "mTrackedUsersStickersTabViews");
    target.mTrackedPromoStickersTabViews = H.getBoolean(state, "mTrackedPromoStickersTabViews");

    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Inherited state is written first, then the three flags under the same keys that restore
    // reads.
    super.save(target, state);
    H.putBoolean(state, "mAutoScroll", target.mAutoScroll);
    H.putBoolean(state, "mTrackedUsersStickersTabViews", target.mTrackedUsersStickersTabViews);
    H.putBoolean(state, "mTrackedPromoStickersTabViews", target.mTrackedPromoStickersTabViews);
  }
}
