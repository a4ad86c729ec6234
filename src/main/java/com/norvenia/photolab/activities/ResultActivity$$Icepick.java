/*
 * Copies ResultActivity's @State fields into a Bundle and back again, so the activity's result,
 * progress, session and postprocessing state survive being recreated. save writes the superclass's
 * state first and then this class's fields. restore reads this class's fields first and then
 * delegates to the superclass. Every field is read and written through HELPER under a key equal to
 * its field name. A field added with @State needs a matching put in save and get in restore under
 * the same key.
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

public class ResultActivity$$Icepick<T extends ResultActivity> extends com.norvenia.photolab.activities.BaseActivity$$Icepick<T> {
  /**
   * Empty map of custom bundlers; no field here uses a custom bundler.
   */
  private static final java.util.Map<String, Bundler<?>> BUNDLERS = new java.util.HashMap<>();
  /**
   * Helper created with this class's qualified name as its prefix, together with the bundler map;
   * every get and put below goes through it.
   */
  private static final Injector.Helper HELPER = new Injector.Helper("com.norvenia.photolab.activities.ResultActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is no saved state, so the target keeps its field initialisers and
    // the superclass restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mTemplate = (com.norvenia.photolab.models.TemplateModel) HELPER.getParcelable(state, "mTemplate");
    target.mProcessingProgressEvent = (com.norvenia.photolab.events.ProcessingProgressEvent) HELPER.getParcelable(state, "mProcessingProgressEvent");
    target.mResultEvent = (com.norvenia.photolab.events.ProcessingResultEvent) HELPER.getParcelable(state, "mResultEvent");
    target.mMovieText = HELPER.getString(state, "mMovieText");
    // The session id is a double and is restored exactly, which matters because event handlers
    // compare it with != against incoming event ids.
    target.mSessionId = HELPER.getDouble(state, "mSessionId");
    target.mWatermarkRemoved = HELPER.getBoolean(state, "mWatermarkRemoved");
    target.mCreatedComposition = (com.norvenia.photolab.models.CompositionModel) HELPER.getParcelable(state, "mCreatedComposition");
    target.mCreatedCompositionCollageBundle = HELPER.getBundle(state, "mCreatedCompositionCollageBundle");
    // A non-null restored value makes onCreate re-run postprocessing with it.
    target.mReturnResultInfo = (com.norvenia.photolab.models.ResultInfo) HELPER.getParcelable(state, "mReturnResultInfo");
    // The kind enum is read with getParcelable, so it must stay Parcelable, matching the
    // putParcelable in save.
    target.mReturnPostprocessingKind = (com.norvenia.photolab.models.config.Postprocessing.Kind) HELPER.getParcelable(state, "mReturnPostprocessingKind");
    target.mErrorEvent = (com.norvenia.photolab.events.ProcessingErrorEvent) HELPER.getParcelable(state, "mErrorEvent");
    target.mAdType = (com.norvenia.photolab.models.AdType) HELPER.getParcelable(state, "mAdType");
    target.mLastPostprocessingTemplateLegacyId = HELPER.getString(state, "mLastPostprocessingTemplateLegacyId");
    target.mIsFromSimilar = HELPER.getBoolean(state, "mIsFromSimilar");
    target.mDontShowRateUsDialog = HELPER.getBoolean(state, "mDontShowRateUsDialog");
    // Restores a result display that was deferred while the activity was paused; onResume acts on
    // it.
    target.mNeedShowResult = HELPER.getBoolean(state, "mNeedShowResult");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass state is written before this class's keys; restore uses the reverse order.
    super.save(target, state);
    HELPER.putParcelable(state, "mTemplate", target.mTemplate);
    HELPER.putParcelable(state, "mProcessingProgressEvent", target.mProcessingProgressEvent);
    HELPER.putParcelable(state, "mResultEvent", target.mResultEvent);
    HELPER.putString(state, "mMovieText", target.mMovieText);
    HELPER.putDouble(state, "mSessionId", target.mSessionId);
    HELPER.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    HELPER.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    HELPER.putBundle(state, "mCreatedCompositionCollageBundle", target.mCreatedCompositionCollageBundle);
    // Stored while postprocessing is pending, so a process restart can resume it.
    HELPER.putParcelable(state, "mReturnResultInfo", target.mReturnResultInfo);
    HELPER.putParcelable(state, "mReturnPostprocessingKind", target.mReturnPostprocessingKind);
    HELPER.putParcelable(state, "mErrorEvent", target.mErrorEvent);
    HELPER.putParcelable(state, "mAdType", target.mAdType);
    HELPER.putString(state, "mLastPostprocessingTemplateLegacyId", target.mLastPostprocessingTemplateLegacyId);
    HELPER.putBoolean(state, "mIsFromSimilar", target.mIsFromSimilar);
    HELPER.putBoolean(state, "mDontShowRateUsDialog", target.mDontShowRateUsDialog);
    HELPER.putBoolean(state, "mNeedShowResult", target.mNeedShowResult);
  }
}
