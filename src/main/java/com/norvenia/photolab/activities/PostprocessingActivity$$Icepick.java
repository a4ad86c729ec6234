/*
 * Saves and restores the @State fields of the post-processing activity to and from an Android
 * Bundle through the Icepick helper, under keys built from the field names. save and restore each
 * also call the parent class's generated code, so the inherited state travels in the same Bundle.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
public class PostprocessingActivity$$Icepick<T extends PostprocessingActivity> extends BaseActivity$$Icepick<T> {
  /**
   * Shared by every instance and handed to the helper; nothing is added to it here, so every field
   * uses the helper's built-in get and put methods.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.PostprocessingActivity$$Icepick.", BUNDLERS);

  /**
   * A null Bundle means there is no saved state, so every field keeps its initial value. Otherwise
   * each field is read back with the same type it was written with in save.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mTemplateModel = H.getParcelable(state, "mTemplateModel");
    target.mPostprocessingKind = H.getParcelable(state, "mPostprocessingKind");
    target.mProcessingProgressEvent = H.getParcelable(state, "mProcessingProgressEvent");
    target.mResultInfo = H.getParcelable(state, "mResultInfo");
    target.mCollageBundle = H.getBundle(state, "mCollageBundle");
    // The session id is kept as a double, matching the type used by the session checks in the
    // activity.
    target.mSessionId = H.getDouble(state, "mSessionId");
    // The map is read back as a Serializable, so it must be cast back to HashMap.
    target.mPostprocessingResults = (HashMap) H.getSerializable(state, "mPostprocessingResults");
    target.mAdType = H.getParcelable(state, "mAdType");
    target.mPosteffectIsApplied = H.getBoolean(state, "mPosteffectIsApplied");
    target.mLastPosition = H.getParcelable(state, "mLastPosition");
    target.mLastEvent = H.getParcelable(state, "mLastEvent");
    target.mUseCleaner = H.getBoolean(state, "mUseCleaner");
    target.mSkipNationsWarning = H.getBoolean(state, "mSkipNationsWarning");
    target.mMultiPendingPosition = H.getParcelable(state, "mMultiPendingPosition");
    target.mNeedShowResult = H.getBoolean(state, "mNeedShowResult");
    super.restore(target, state);
  }

  /**
   * The parent's fields are written first and then this class's fields. The keys do not overlap,
   * so the order does not change what is stored.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplateModel", target.mTemplateModel);
    H.putParcelable(state, "mPostprocessingKind", target.mPostprocessingKind);
    H.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
    H.putParcelable(state, "mResultInfo", target.mResultInfo);
    H.putBundle(state, "mCollageBundle", target.mCollageBundle);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putSerializable(state, "mPostprocessingResults", target.mPostprocessingResults);
    H.putParcelable(state, "mAdType", target.mAdType);
    H.putBoolean(state, "mPosteffectIsApplied", target.mPosteffectIsApplied);
    H.putParcelable(state, "mLastPosition", target.mLastPosition);
    H.putParcelable(state, "mLastEvent", target.mLastEvent);
    H.putBoolean(state, "mUseCleaner", target.mUseCleaner);
    H.putBoolean(state, "mSkipNationsWarning", target.mSkipNationsWarning);
    H.putParcelable(state, "mMultiPendingPosition", target.mMultiPendingPosition);
    H.putBoolean(state, "mNeedShowResult", target.mNeedShowResult);
  }
}
