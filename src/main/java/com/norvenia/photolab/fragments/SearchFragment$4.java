/*
 * Retrofit callback for one tag search that fills the adapter with the returned tags or, on error,
 * closes the search through MainActivity. Each path first checks that the fragment is alive and
 * swaps the progress bar back for the list.
 */
package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class SearchFragment$4 implements Callback<List<CompositionAPI.Tag>> {
  final SearchFragment fragment;

  SearchFragment$4(SearchFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
    if (Utils.isDead(fragment)) return;

    fragment.searchList.setVisibility(View.VISIBLE);
    fragment.progressBar.setVisibility(View.INVISIBLE);

    // When handleResponseError returns false the search screen is closed; otherwise the body,
    // possibly null or empty, replaces the adapter's tags.
    if (!ErrorHandler.handleResponseError(fragment.getContext(), response)) {
      this.showMainScreen();
    } else {
      fragment.adapter.tags = response.body();
      fragment.adapter.notifyDataSetChanged();
      // An empty result hides the list and shows the nothing-found view.
      if (fragment.adapter.tags == null || fragment.adapter.tags.size() == 0) {
        fragment.searchList.setVisibility(View.INVISIBLE);
        fragment.nothingFoundView.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public final void onFailure(final Call<List<CompositionAPI.Tag>> call, Throwable t) {
    if (Utils.isDead(fragment)) return;

    fragment.searchList.setVisibility(View.VISIBLE);
    fragment.progressBar.setVisibility(View.INVISIBLE);

    // A call cancelled by a newer search stops here, without an error and without closing the
    // screen.
    if (call.isCanceled()) {
      return;
    }

    ErrorHandler.showError(fragment.getContext(), t);
    this.showMainScreen();
  }

  private void showMainScreen() {
    if (Utils.isDead(fragment)) {
      return;
    }

    fragment.searchList.setVisibility(View.VISIBLE);
    fragment.progressBar.setVisibility(View.INVISIBLE);
    ((MainActivity) fragment.getActivity()).setSearchVisible(false, true);
  }
}
