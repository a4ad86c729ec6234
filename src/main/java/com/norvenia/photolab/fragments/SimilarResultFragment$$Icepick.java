/*
 * Saves the similar-result fragment's session id, template, ad type and two display flags into a
 * Bundle and restores them, keyed by field name. The superclass injector writes before these
 * fields on save and reads after them on restore.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class SimilarResultFragment$$Icepick<T extends SimilarResultFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.SimilarResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    // The session id is stored as a double, the same type the session events in this package
    // carry.
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mTemplate = (TemplateModel) H.getParcelable(state, "mTemplate");
    // Like the template, AdType is written as a Parcelable and cast back when read.
    target.mAdType = (AdType) H.getParcelable(state, "mAdType");
    target.mAnimated = H.getBoolean(state, "mAnimated");
    target.mPreviewCollapsed = H.getBoolean(state, "mPreviewCollapsed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putParcelable(state, "mAdType", target.mAdType);
    H.putBoolean(state, "mAnimated", target.mAnimated);
    H.putBoolean(state, "mPreviewCollapsed", target.mPreviewCollapsed);
  }
}
