/*
 * Saves the fragment's @State fields into a Bundle and restores them from it. Each field is stored
 * under its own name as the key. The call to the WebTabFragment helper carries the parent's state
 * in the same Bundle. save writes the parent's fields first, and restore reads them last.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class HackathonTabFragment$$Icepick<T extends HackathonTabFragment> extends WebTabFragment$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.HackathonTabFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so every field keeps its default and the parent
    // restore is skipped as well.
    if (state == null) return;
    target.mTeam = H.getString(state, "mTeam");
    // The cast works because save stores an LpParams under this key, and LpParams is a HashMap,
    // which makes it Serializable.
    target.mLpParams = (HackathonTabFragment.LpParams) H.getSerializable(state, "mLpParams");
    target.mNeedTabSelected = H.getBoolean(state, "mNeedTabSelected");
    target.mShareParamsJson = H.getString(state, "mShareParamsJson");
    target.mShareUri = H.getString(state, "mShareUri");
    target.mPostUuid = H.getString(state, "mPostUuid");
    target.mShareTitle = H.getString(state, "mShareTitle");
    target.mShareDescription = H.getString(state, "mShareDescription");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    // Each key here must match its key in restore, or that field silently comes back empty.
    H.putString(state, "mTeam", target.mTeam);
    H.putSerializable(state, "mLpParams", target.mLpParams);
    H.putBoolean(state, "mNeedTabSelected", target.mNeedTabSelected);
    H.putString(state, "mShareParamsJson", target.mShareParamsJson);
    H.putString(state, "mShareUri", target.mShareUri);
    H.putString(state, "mPostUuid", target.mPostUuid);
    H.putString(state, "mShareTitle", target.mShareTitle);
    H.putString(state, "mShareDescription", target.mShareDescription);
  }
}
