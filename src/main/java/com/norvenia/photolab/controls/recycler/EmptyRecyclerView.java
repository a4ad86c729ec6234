/*
 * Keeps an optional empty view and placeholder view in step with the adapter and with this view's
 * own visibility. setAdapter moves one data observer from the old adapter to the new one. That
 * observer, setVisibility and both view setters all call updateEmptyState. It shows the
 * placeholder when no adapter is set, the empty view when the adapter reports no items, and
 * neither otherwise.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.CursorRecyclerViewAdapter;
import com.norvenia.photolab.controls.ExtendedRecyclerView;

public class EmptyRecyclerView extends ExtendedRecyclerView {

    /**
     * Shown while an adapter is attached but reports no items; may stay null.
     */
    private View emptyView;
    /**
     * Shown while no adapter is set; may stay null.
     */
    private View placeholderView;

    /**
     * Registered on whichever adapter is current, so full changes, insertions and removals refresh
     * which view is shown.
     */
    private final RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public final void onChanged() {
            updateEmptyState();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    final void updateEmptyState() {
        if (emptyView == null && placeholderView == null) return;
        int placeholderVisibility = View.GONE;
        int emptyVisibility = View.GONE;

        // When the recycler is INVISIBLE or GONE, both views stay GONE whatever the adapter holds.
        if (getVisibility() == VISIBLE) {
            final RecyclerView.Adapter adapter = getAdapter();
            if (adapter == null) {
                placeholderVisibility = View.VISIBLE;
            } else if ((adapter instanceof CursorRecyclerViewAdapter && ((CursorRecyclerViewAdapter) adapter).cursor == null) || adapter.getItemCount() > 0) {
                placeholderVisibility = emptyVisibility = View.GONE;
            } else {
                emptyVisibility = View.VISIBLE;
            }
        }


        // Visibility is written only when it differs from the current value.
        if (emptyView != null && emptyView.getVisibility() != emptyVisibility) {
            emptyView.setVisibility(emptyVisibility);
        }

        if (placeholderView != null && placeholderView.getVisibility() != placeholderVisibility) {
            placeholderView.setVisibility(placeholderVisibility);
        }
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        final RecyclerView.Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterDataObserver);
        }

        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterDataObserver);
        }

        // Registering the observer does not call it, so the state for the new adapter is applied
        // here.
        updateEmptyState();
    }

    @Override
    public void setVisibility(int visibility) {
        // super runs first so that updateEmptyState reads the new value through getVisibility.
        super.setVisibility(visibility);
        updateEmptyState();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyState();
    }

    public void setPlaceholderView(View placeholderView) {
        this.placeholderView = placeholderView;
        updateEmptyState();
    }
}
