/*
 * Back button handler for the search screen: if the fragment is alive, it tells the MainActivity
 * host to track a back press and then hides the search.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.utils.Utils;

class SearchFragment$1 implements View.OnClickListener {
  final SearchFragment fragment;

  SearchFragment$1(SearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View v) {
    if (!Utils.isDead(fragment)) {
      MainActivity mainActivity = (MainActivity) fragment.getActivity();
      mainActivity.trackBackPressed(true);
      mainActivity.setSearchVisible(false, true);
    }
  }
}
