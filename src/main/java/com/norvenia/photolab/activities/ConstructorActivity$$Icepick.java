/*
 * Copies the saved-state fields of ConstructorActivity into an Android Bundle and back, each under
 * a key formed from the helper's class-qualified prefix and the field name. restore returns at
 * once on a null bundle, reads every field and then lets the parent helper restore its own fields;
 * save runs the parent first and then writes the same fields. The key strings and value types in
 * save and restore must stay paired, or a field comes back unset or fails to read.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

@SuppressWarnings("unchecked")
public class ConstructorActivity$$Icepick<T extends com.norvenia.photolab.activities.ConstructorActivity> extends com.norvenia.photolab.activities.BaseActivity$$Icepick<T> {
  /**
   * Static, so one map serves every instance; it is handed to the helper along with the key
   * prefix, and this class puts nothing into it.
   */
  private static final java.util.Map<java.lang.String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<>();
  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("com.norvenia.photolab.activities.ConstructorActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // On a first start there is no bundle, so the fields keep the values the activity already has.
    if (state == null) return;
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mVariants = H.getParcelableArrayList(state, "mVariants");
    target.mActiveVariantIndex = H.getInt(state, "mActiveVariantIndex");
    target.mReturnResultInfo = H.getParcelable(state, "mReturnResultInfo");
    target.mReturnPostprocessingKind = H.getParcelable(state, "mReturnPostprocessingKind");
    target.mLastPostprocessingTemplateLegacyId = H.getString(state, "mLastPostprocessingTemplateLegacyId");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mTargetIndex = H.getInt(state, "mTargetIndex");
    target.mIsEdit = H.getBoolean(state, "mIsEdit");
    target.mStartPostprocessingForResult = H.getBoolean(state, "mStartPostprocessingForResult");
    target.mEditStepPhotosIndex = H.getInt(state, "mEditStepPhotosIndex");
    target.mVariantTutorialShowed = H.getBoolean(state, "mVariantTutorialShowed");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelableArrayList(state, "mVariants", target.mVariants);
    H.putInt(state, "mActiveVariantIndex", target.mActiveVariantIndex);
    H.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo);
    H.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind);
    H.putString(state, "mLastPostprocessingTemplateLegacyId", target.mLastPostprocessingTemplateLegacyId);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putInt(state, "mTargetIndex", target.mTargetIndex);
    H.putBoolean(state, "mIsEdit", target.mIsEdit);
    H.putBoolean(state, "mStartPostprocessingForResult", target.mStartPostprocessingForResult);
    H.putInt(state, "mEditStepPhotosIndex", target.mEditStepPhotosIndex);
    H.putBoolean(state, "mVariantTutorialShowed", target.mVariantTutorialShowed);
  }
}
