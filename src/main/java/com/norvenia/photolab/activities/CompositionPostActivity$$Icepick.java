/*
 * Copies the nine @State fields of CompositionPostActivity into and out of a Bundle through the
 * helper H, which is built with this class's name as its prefix. Fields from the base activity are
 * handled by BaseActivity$$Icepick through the super calls. save and restore must use the same key
 * strings, or restored fields come back empty.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class CompositionPostActivity$$Icepick<T extends CompositionPostActivity> extends BaseActivity$$Icepick<T> {
  /**
   * Nothing is ever added to this map, so every field goes through H's typed get and put methods
   * and no custom Bundler is used.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.CompositionPostActivity$$Icepick.", BUNDLERS);

  /**
   * A null state means there is nothing to restore, so the target keeps its field initialisers.
   * The subclass fields are read first, then the super call fills the inherited ones.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mTemplate = H.getParcelable(state, "mTemplate");
    target.mProcessingResult = H.getParcelable(state, "mProcessingResult");
    target.mInputSessionId = H.getDouble(state, "mInputSessionId");
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mCreatedComposition = H.getParcelable(state, "mCreatedComposition");
    target.mFrom = H.getString(state, "mFrom");
    target.mCollageExtras = H.getBundle(state, "mCollageExtras");
    target.mDescription = H.getString(state, "mDescription");
    target.mShareWithoutLogin = H.getBoolean(state, "mShareWithoutLogin");
    super.restore(target, state);
  }

  /**
   * The inherited fields are written first, then each field of this class under its own name. The
   * two session ids are stored as doubles, so they come back exactly and still compare equal with
   * == in the event handlers.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putParcelable(state, "mProcessingResult", target.mProcessingResult);
    H.putDouble(state, "mInputSessionId", target.mInputSessionId);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    H.putString(state, "mFrom", target.mFrom);
    H.putBundle(state, "mCollageExtras", target.mCollageExtras);
    H.putString(state, "mDescription", target.mDescription);
    H.putBoolean(state, "mShareWithoutLogin", target.mShareWithoutLogin);
  }
}
