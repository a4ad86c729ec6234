/*
 * Text watcher on the search box that starts a new search on every change, cancelling the previous
 * request.
 */
package com.norvenia.photolab.fragments;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

class SearchFragment$3 implements TextWatcher {
  final SearchFragment fragment;

  SearchFragment$3(SearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    fragment.search(s);
    // The clear button shows only while there is text; for example, typing one letter shows it and
    // deleting that letter hides it.
    if (TextUtils.isEmpty(s)) {
      fragment.closeButton.setVisibility(View.GONE);
    } else {
      fragment.closeButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void afterTextChanged(Editable s) {

  }
}
