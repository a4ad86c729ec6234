/*
 * Saves and restores the eight String fields of HackathonShareDialogFragment in a Bundle for
 * Icepick, each under the class-name prefix given to H plus the field name. save runs the
 * superclass injector first, while restore runs it last. A null state leaves the target unchanged.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "unchecked", "deprecation" })
public class HackathonShareDialogFragment$$Icepick<T extends HackathonShareDialogFragment> extends Injector.Object<T> {
  // Nothing is ever added to this map, so every field goes through H's plain string getters and
  // setters.
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.HackathonShareDialogFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a first creation, and the fields keep the values that the arguments give
    // them.
    if (state == null) {
      return;
    }
    target.mHash = H.getString(state, "mHash");
    target.mUrl = H.getString(state, "mUrl");
    target.mTitle = H.getString(state, "mTitle");
    target.mDescription = H.getString(state, "mDescription");
    target.mPostUuid = H.getString(state, "mPostUuid");
    target.mTeam = H.getString(state, "mTeam");
    target.mPackageName = H.getString(state, "mPackageName");
    target.mActivityName = H.getString(state, "mActivityName");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mHash", target.mHash);
    H.putString(state, "mUrl", target.mUrl);
    H.putString(state, "mTitle", target.mTitle);
    H.putString(state, "mDescription", target.mDescription);
    H.putString(state, "mPostUuid", target.mPostUuid);
    H.putString(state, "mTeam", target.mTeam);
    H.putString(state, "mPackageName", target.mPackageName);
    H.putString(state, "mActivityName", target.mActivityName);
  }
}
