/*
 * Clear button handler that empties the search box and hides the button. The text change also
 * makes the watcher run a fresh search with empty text.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.utils.Utils;

class SearchFragment$2 implements View.OnClickListener {
  final SearchFragment fragment;

  SearchFragment$2(SearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    if (!Utils.isDead(fragment)) {
      fragment.searchEdit.setText("");
      fragment.closeButton.setVisibility(View.GONE);
    }
  }
}
