/*
 * Copies six saved fields of WAStickersProcessingFragment to and from a Bundle under string keys,
 * through one shared Injector.Helper. save stores the superclass state first and then these
 * fields. restore reads the fields back first and then hands off to the superclass. mError travels
 * as a Serializable, the two event fields as Parcelables, and the rest as primitives.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.os.Bundle;

import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.wastickers.WAProcessingProgressEvent;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class WAStickersProcessingFragment$$Icepick<T extends WAStickersProcessingFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.wastickers.fragments.WAStickersProcessingFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so every field keeps its current value and the
    // superclass restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mGenerateMore = H.getBoolean(state, "mGenerateMore");
    target.mError = (java.lang.Throwable) H.getSerializable(state, "mError");
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mInProcessing = H.getBoolean(state, "mInProcessing");
    target.mErrorEvent = (ProcessingErrorEvent) H.getParcelable(state, "mErrorEvent");
    target.mProcessingProgressEvent = (WAProcessingProgressEvent) H.getParcelable(state, "mProcessingProgressEvent");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mGenerateMore", target.mGenerateMore);
    H.putSerializable(state, "mError", target.mError);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putBoolean(state, "mInProcessing", target.mInProcessing);
    H.putParcelable(state, "mErrorEvent", target.mErrorEvent);
    H.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
  }
}
