/*
 * Copies this fragment's @State fields into a Bundle and back, with each field's own name as its
 * key, layered on top of the ResultFragment bundler that it extends. save writes the parent's
 * fields first and then these eight. restore reads these eight and then hands over to the parent.
 * The key strings must stay identical on both sides, or a restored field silently keeps its
 * default.
 */
package com.norvenia.photolab.fragments;

// Generated code from Icepick. Do not modify!
public class ConstructorResultFragment$$Icepick<T extends com.norvenia.photolab.fragments.ConstructorResultFragment> extends ResultFragment$$Icepick<T> {
  private static final java.util.Map<String, icepick.Bundler<?>> BUNDLERS = new java.util.HashMap<String, icepick.Bundler<?>>();

  private static final icepick.Injector.Helper H = new icepick.Injector.Helper("com.norvenia.photolab.fragments.ConstructorResultFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, android.os.Bundle state) {
    // A null bundle means nothing was saved, so the target keeps its field defaults and the parent
    // restore is skipped as well.
    if (state == null) {
      return;
    }
    target.mConstructorModel = (com.norvenia.photolab.models.ConstructorModel) H.getParcelable(state, "mConstructorModel");
    target.mActiveIndex = H.getInt(state, "mActiveIndex");
    target.mVariantIndex = H.getInt(state, "mVariantIndex");
    target.mHasTexts = H.getBoolean(state, "mHasTexts");
    target.mInEditTexts = H.getBoolean(state, "mInEditTexts");
    target.mInAddText = H.getBoolean(state, "mInAddText");
    target.mPendingAddText = H.getBoolean(state, "mPendingAddText");
    target.mAnalyticsLastResultShownIndex = H.getInt(state, "mAnalyticsLastResultShownIndex");
    super.restore(target, state);
  }

  @Override public void save(T target, android.os.Bundle state) {
    super.save(target, state);
    H.putParcelable(state, "mConstructorModel", target.mConstructorModel);
    H.putInt(state, "mActiveIndex", target.mActiveIndex);
    H.putInt(state, "mVariantIndex", target.mVariantIndex);
    H.putBoolean(state, "mHasTexts", target.mHasTexts);
    H.putBoolean(state, "mInEditTexts", target.mInEditTexts);
    H.putBoolean(state, "mInAddText", target.mInAddText);
    H.putBoolean(state, "mPendingAddText", target.mPendingAddText);
    H.putInt(state, "mAnalyticsLastResultShownIndex", target.mAnalyticsLastResultShownIndex);
  }
}
