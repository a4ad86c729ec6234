/*
 * A presenter that builds its popup content as a vertical, top-to-bottom RecyclerView the first
 * time the view is requested. It takes its adapter from the subclass.
 */
package com.norvenia.photolab.utils.autocomplete;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Presenter that shows its items in a vertical RecyclerView with the adapter from createAdapter.
 */
public abstract class RecyclerViewPresenter<T> extends AutocompletePresenter<T> {
    private RecyclerView recyclerView;

    public RecyclerViewPresenter(Context context) {
        super(context);
    }

    protected abstract RecyclerView.Adapter createAdapter();

    @Override
    protected final View getView() {
        // The view is built on the first call only, so createAdapter runs once and later calls
        // return the same RecyclerView.
        if (recyclerView == null) {
            recyclerView = new RecyclerView(context);
            recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            recyclerView.setAdapter(createAdapter());
        }
        return recyclerView;
    }
}
