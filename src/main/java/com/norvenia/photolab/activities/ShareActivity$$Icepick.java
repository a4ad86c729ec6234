/*
 * Copies fourteen fields of a ShareActivity into a saved-state Bundle and reads them back under
 * the same keys, through the helper H. save lets BaseActivity write its fields first and then
 * writes these fields in a fixed order. restore reads them in that same order, then lets
 * BaseActivity restore its own fields. A null bundle makes restore return before touching the
 * activity, so fields keep the values set at construction. The field types decide the helper call:
 * Parcelables, booleans, doubles, a String and a nested Bundle.
 */
package com.norvenia.photolab.activities;

import android.net.Uri;
import android.os.Bundle;

import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareActivity$$Icepick<T extends ShareActivity> extends BaseActivity$$Icepick<T> {
  /**
   * Nothing in this class adds an entry to BUNDLERS, so every field here uses H's typed getters
   * and putters.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  /**
   * H gets this class's full name as its key prefix, which separates these keys from those of
   * other activities' savers, such as the mSessionId of DeepLinksActivity$$Icepick.
   */
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.activities.ShareActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    // Each cast depends on save having stored that exact type under the key; a different
    // Parcelable under the same name would throw ClassCastException here.
    target.mTemplate = (TemplateModel) H.getParcelable(state, "mTemplate");
    target.mProcessingResult = (ProcessingResultEvent) H.getParcelable(state, "mProcessingResult");
    target.mWatermarkRemoved = H.getBoolean(state, "mWatermarkRemoved");
    // The two session ids are both doubles and are kept apart only by their key names.
    target.mInputSessionId = H.getDouble(state, "mInputSessionId");
    target.mSessionId = H.getDouble(state, "mSessionId");
    target.mLocalWithStickersUri = (Uri) H.getParcelable(state, "mLocalWithStickersUri");
    target.mLocalVideoWithStickersUri = (Uri) H.getParcelable(state, "mLocalVideoWithStickersUri");
    target.mSecondSaveToDevice = H.getBoolean(state, "mSecondSaveToDevice");
    target.mEmbeddedWm = H.getBoolean(state, "mEmbeddedWm");
    target.mCreatedComposition = (CompositionModel) H.getParcelable(state, "mCreatedComposition");
    target.mFrom = H.getString(state, "mFrom");
    target.mEmotionClosed = H.getBoolean(state, "mEmotionClosed");
    target.mEmotion = (Emotion) H.getParcelable(state, "mEmotion");
    // The collage extras travel as one nested Bundle, read back whole.
    target.mCollageExtras = H.getBundle(state, "mCollageExtras");
    // The base class restores last here, while in save it writes first.
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putParcelable(state, "mProcessingResult", target.mProcessingResult);
    H.putBoolean(state, "mWatermarkRemoved", target.mWatermarkRemoved);
    H.putDouble(state, "mInputSessionId", target.mInputSessionId);
    H.putDouble(state, "mSessionId", target.mSessionId);
    H.putParcelable(state, "mLocalWithStickersUri", target.mLocalWithStickersUri);
    H.putParcelable(state, "mLocalVideoWithStickersUri", target.mLocalVideoWithStickersUri);
    H.putBoolean(state, "mSecondSaveToDevice", target.mSecondSaveToDevice);
    H.putBoolean(state, "mEmbeddedWm", target.mEmbeddedWm);
    H.putParcelable(state, "mCreatedComposition", target.mCreatedComposition);
    H.putString(state, "mFrom", target.mFrom);
    H.putBoolean(state, "mEmotionClosed", target.mEmotionClosed);
    H.putParcelable(state, "mEmotion", target.mEmotion);
    H.putBundle(state, "mCollageExtras", target.mCollageExtras);
  }
}
