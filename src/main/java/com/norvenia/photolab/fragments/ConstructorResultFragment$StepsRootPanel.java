package com.norvenia.photolab.fragments;

import android.view.View;

import com.norvenia.aiportraits.R;
import com.norvenia.stickers.utils.Utils;

/**
 * Bottom panel holding the steps RecyclerView. The adapter may arrive before or after the view
 * exists, and attachAdapter covers both orders.
 */
public class ConstructorResultFragment$StepsRootPanel extends com.norvenia.stickers.editor.EmptyRootPanel {

  private com.norvenia.photolab.adapters.ConstructorStepsAdapter stepsAdapter;
  public androidx.recyclerview.widget.RecyclerView recyclerView;

  @Override
  public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    recyclerView = (androidx.recyclerview.widget.RecyclerView) view.findViewById(R.id.steps_panel);
    // No item animator, so list changes appear without change animations.
    recyclerView.setItemAnimator(null);
    attachAdapter(); // if adapter exists - assign
    return view;
  }

  @Override
  public final int getTitleRes() {
    return R.string.empty_string;
  }

  @Override
  public final androidx.fragment.app.FragmentTransaction addToTransaction(androidx.fragment.app.FragmentTransaction ft) {
    // Returns the transaction unchanged.
    return ft;
  }

  @Override
  public final int getLayoutRes() {
    return R.layout.constructor_steps_panel;
  }

  @Override
  public final android.os.Bundle collectChanges() {
    // Null: this panel has no changes to report.
    return null;
  }

  public final void setStepsAdapter(com.norvenia.photolab.adapters.ConstructorStepsAdapter stepsAdapter) {
    this.stepsAdapter = stepsAdapter;
    attachAdapter();
  }

  private void attachAdapter() {
    // Skips when there is no view or adapter, when the adapter is already set, or when the panel
    // is dead. This prevents a second ItemTouchHelper on the same list.
    if (recyclerView == null || stepsAdapter == null
            || recyclerView.getAdapter() == stepsAdapter || Utils.isDead(this)) {
      return;
    }

    // initialize dragListener
    androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(stepsAdapter.touchCallback);
    // Attaching before setAdapter makes the touch helper track the list that is about to be
    // filled.
    itemTouchHelper.attachToRecyclerView(recyclerView);
    recyclerView.setAdapter(stepsAdapter);
  }
}
