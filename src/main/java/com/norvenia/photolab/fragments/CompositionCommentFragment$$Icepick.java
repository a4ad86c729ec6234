/*
 * Copies the fragment's seven @State fields into a Bundle on save and back out on restore, each
 * under a key equal to the field name. One static helper is shared by every instance, and both
 * directions also call the base Injector.Object. Restore must read exactly the keys that save
 * writes.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("all") public class CompositionCommentFragment$$Icepick<T extends com.norvenia.photolab.fragments.CompositionCommentFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * The helper gets this class's qualified name plus a dot and the BUNDLERS map. Nothing in this
   * class adds to that map, since every field here is a primitive or a String.
   */
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.CompositionCommentFragment$$Icepick.",BUNDLERS);
  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the target keeps its field initializers, such as
    // -1 for the selected comment ids.
    if (state == null) {
      return;
    }
    target.mShowDeeplinkCommentOnly = H.getBoolean(state, "mShowDeeplinkCommentOnly");
    target.mParentCommentId = H.getInt(state, "mParentCommentId");
    target.mParentLink = H.getString(state, "mParentLink");
    target.mSelectedCommentId = H.getInt(state, "mSelectedCommentId");
    target.mSelectedCommentUserId = H.getInt(state, "mSelectedCommentUserId");
    target.mIsSelectedDescription = H.getBoolean(state, "mIsSelectedDescription");
    target.mSelectedCommentText = H.getString(state, "mSelectedCommentText");
    super.restore(target, state);
  }

  /**
   * The base state is written first, then the same seven keys that restore reads.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "mShowDeeplinkCommentOnly", target.mShowDeeplinkCommentOnly);
    H.putInt(state, "mParentCommentId", target.mParentCommentId);
    H.putString(state, "mParentLink", target.mParentLink);
    H.putInt(state, "mSelectedCommentId", target.mSelectedCommentId);
    H.putInt(state, "mSelectedCommentUserId", target.mSelectedCommentUserId);
    H.putBoolean(state, "mIsSelectedDescription", target.mIsSelectedDescription);
    H.putString(state, "mSelectedCommentText", target.mSelectedCommentText);
  }
}
