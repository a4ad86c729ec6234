/*
 * Saves MainActivity's @State fields into a Bundle and reads them back through the Icepick helper,
 * one key per field, under each field's own name. The parent's save runs before this class writes
 * its entries. Restore reads this class's entries first and then calls the parent's restore. The
 * boxed getters and putters keep null for the two intent fields, which MainActivity treats as "no
 * content was set".
 */
package com.norvenia.photolab.activities;

import android.os.Bundle;

import com.norvenia.photolab.fragments.FeedFragment;

import icepick.Bundler;
import icepick.Injector.Helper;

import java.util.HashMap;
import java.util.Map;

public class MainActivity$$Icepick<T extends MainActivity> extends BaseActivity$$Icepick<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  /**
   * Every key read or written here is prefixed with this class name, so these entries stay apart
   * from the ones the parent class writes into the same Bundle.
   */
  private static final Helper helper = new Helper("com.norvenia.photolab.activities.MainActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means a fresh start, so every field keeps the initial value it was declared
    // with.
    if (state == null) {
      return;
    }
    target.mLoadingState = helper.getBoolean(state, "mLoadingState");
    target.mIntentIsGroupContent = helper.getBoxedBoolean(state, "mIntentIsGroupContent");
    target.mIsGroupContent = helper.getBoolean(state, "mIsGroupContent");
    target.mIntentContentId = helper.getBoxedInt(state, "mIntentContentId");
    target.mContentId = helper.getInt(state, "mContentId");
    target.mIsDrawerClosed = helper.getBoolean(state, "mIsDrawerClosed");
    target.mIsToolbarExpanded = helper.getBoolean(state, "mIsToolbarExpanded");
    target.mFeedType = (FeedFragment.FeedType) helper.getSerializable(state, "mFeedType");
    target.mWebBannerStopped = helper.getBoolean(state, "mWebBannerStopped");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putBoolean(state, "mLoadingState", target.mLoadingState);
    helper.putBoxedBoolean(state, "mIntentIsGroupContent", target.mIntentIsGroupContent);
    helper.putBoolean(state, "mIsGroupContent", target.mIsGroupContent);
    helper.putBoxedInt(state, "mIntentContentId", target.mIntentContentId);
    helper.putInt(state, "mContentId", target.mContentId);
    helper.putBoolean(state, "mIsDrawerClosed", target.mIsDrawerClosed);
    helper.putBoolean(state, "mIsToolbarExpanded", target.mIsToolbarExpanded);
    helper.putSerializable(state, "mFeedType", target.mFeedType);
    helper.putBoolean(state, "mWebBannerStopped", target.mWebBannerStopped);
  }
}
