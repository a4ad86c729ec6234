/*
 * Copies the photo chooser fragment's state fields into a Bundle on save and sets them back from
 * it on restore, with one key per field named after that field. The camera file travels as a
 * Serializable, the template as a Parcelable and the pending uris as a Parcelable list, while the
 * rest are strings and booleans. save writes the superclass injector's fields before its own, and
 * restore reads its own before handing the bundle up.
 */
package com.norvenia.photolab.fragments;

import android.os.Bundle;

import com.norvenia.photolab.models.TemplateModel;

import icepick.Bundler;
import icepick.Injector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PhotoChooserPagerFragment$$Icepick<T extends PhotoChooserPagerFragment> extends Injector.Object<T> {
  /**
   * No bundler is ever added here, so the map H is given stays empty.
   */
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Injector.Helper H = new Injector.Helper("com.norvenia.photolab.fragments.PhotoChooserPagerFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved bundle, the fields keep their initial values.
    if (state == null) {
      return;
    }
    // These casts rely on the bundle having come from save, which put a File and a TemplateModel
    // under these keys.
    target.mCameraFile = (File) H.getSerializable(state, "mCameraFile");
    target.mTab = H.getString(state, "mTab");
    target.mTemplate = (TemplateModel) H.getParcelable(state, "mTemplate");
    target.mPendingSelectedUris = H.getParcelableArrayList(state, "mPendingSelectedUris");
    target.mPendingSelectedSource = H.getString(state, "mPendingSelectedSource");
    target.mPendingSelectedIws = H.getString(state, "mPendingSelectedIws");
    target.mWebEnable = H.getBoolean(state, "mWebEnable");
    target.mNoStoragePermissions = H.getBoolean(state, "mNoStoragePermissions");
    target.mHasCurrentPermissionsRequest = H.getBoolean(state, "mHasCurrentPermissionsRequest");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "mCameraFile", target.mCameraFile);
    H.putString(state, "mTab", target.mTab);
    H.putParcelable(state, "mTemplate", target.mTemplate);
    H.putParcelableArrayList(state, "mPendingSelectedUris", target.mPendingSelectedUris);
    H.putString(state, "mPendingSelectedSource", target.mPendingSelectedSource);
    H.putString(state, "mPendingSelectedIws", target.mPendingSelectedIws);
    H.putBoolean(state, "mWebEnable", target.mWebEnable);
    H.putBoolean(state, "mNoStoragePermissions", target.mNoStoragePermissions);
    H.putBoolean(state, "mHasCurrentPermissionsRequest", target.mHasCurrentPermissionsRequest);
  }
}
