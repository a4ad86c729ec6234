/*
 * Recycler view that shows a separate empty view only while it is visible and its adapter reports
 * no items. An observer registered on the current adapter re-runs updateEmptyView, and so do
 * setAdapter, setVisibility and setEmptyView.
 */
package com.norvenia.photolab.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.CursorRecyclerViewAdapter;

public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * A single observer instance, so the object registered on an adapter is the same one later
     * unregistered from it.
     */
    private final AdapterDataObserver adapterObserver = new EmptyRecyclerView$1(this);

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an adapter, touches are not consumed.
        return getAdapter() != null && super.onTouchEvent(event);
    }

    final void updateEmptyView() {
        if (emptyView == null) return;

        final boolean shouldShowEmptyView;
        // A list that is not visible never shows the empty view.
        if (getVisibility() != View.VISIBLE) {
            shouldShowEmptyView = false;
        } else {
            final Adapter<?> adapter = getAdapter();
            // A CursorRecyclerViewAdapter without a cursor counts as not empty, so the empty view
            // stays hidden.
            if (adapter == null || ((adapter instanceof CursorRecyclerViewAdapter) && ((CursorRecyclerViewAdapter) adapter).cursor == null)) {
                shouldShowEmptyView = false;
            } else {
                shouldShowEmptyView = (adapter.getItemCount() <= 0);
            }
        }

        if (emptyView.getVisibility() != (shouldShowEmptyView ? View.VISIBLE : View.GONE)) {
            emptyView.setVisibility(shouldShowEmptyView ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        final Adapter<?> oldAdapter = getAdapter();
        if (oldAdapter != null) {
            // Detaches from the old adapter first so that its later changes no longer drive this
            // view's empty view.
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }

        updateEmptyView();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Re-checked after the change so that hiding the list also hides its empty view.
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }
}
