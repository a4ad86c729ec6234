/*
 * Vertical staggered grid layout manager that does not scroll to bring a requested child rectangle
 * into view, and that screens the prefetch distances RecyclerView collects.
 * collectAdjacentPrefetchPositions routes the base class's prefetch calls through a
 * LayoutPrefetchRegistryImpl wrapper, which clamps negative distances before forwarding them.
 * Static helpers reduce the per-span position arrays that staggered grids return to a single
 * position.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.photolab.utils.Utils;

public class FixStaggeredGridLayoutManager extends StaggeredGridLayoutManager {

    public static final String logTag = Utils.getTag(FixStaggeredGridLayoutManager.class);

    /**
     * Wrapper around the registry passed in most recently; rebuilt when RecyclerView passes a
     * different one.
     */
    private FixStaggeredGridLayoutManager.LayoutPrefetchRegistryImpl prefetchRegistry;

    public FixStaggeredGridLayoutManager(int spanCount) {
        super(spanCount, VERTICAL);
    }

    public FixStaggeredGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The smallest position in the per-span positions from findFirstCompletelyVisibleItemPositions,
     * or NO_POSITION when no span has one.
     */
    public static int findFirstCompletelyVisibleItemPosition(int[] positions) {
        int first = RecyclerView.NO_POSITION;
        if (positions != null) {
            for (int position : positions) {
                // Example: {5, NO_POSITION, 3} yields 3; an array holding only NO_POSITION yields
                // NO_POSITION.
                if (position != RecyclerView.NO_POSITION && (first == RecyclerView.NO_POSITION || position < first)) {
                    first = position;
                }
            }
        }
        return first;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        // Returning false means no scrolling is done to show the child's rectangle, for instance
        // when a child takes focus.
        return false;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    @Override
    public void collectAdjacentPrefetchPositions(int dx, int dy, RecyclerView.State state, RecyclerView.LayoutManager.LayoutPrefetchRegistry layoutPrefetchRegistry) {
        // The delegate is compared by reference, so the same registry keeps its wrapper and only a
        // new one creates another.
        if (prefetchRegistry == null || prefetchRegistry.delegate != layoutPrefetchRegistry) {
            prefetchRegistry = new LayoutPrefetchRegistryImpl(this, layoutPrefetchRegistry);
        }
        super.collectAdjacentPrefetchPositions(dx, dy, state, prefetchRegistry);
    }

    /**
     * Smallest entry, e.g. {4, 2, 7} gives 2; NO_POSITION when Utils.isEmpty reports the array
     * empty or when every entry is Integer.MAX_VALUE.
     */
    public static int findMin(final int[] array) {
        if (Utils.isEmpty(array)) {
            return RecyclerView.NO_POSITION;
        }
        int value = Integer.MAX_VALUE;
        for (int anArray : array) {
            if (anArray < value) {
                value = anArray;
            }
        }
        return value != Integer.MAX_VALUE ? value : RecyclerView.NO_POSITION;
    }

    /**
     * Largest entry, e.g. {4, 2, 7} gives 7; NO_POSITION when Utils.isEmpty reports the array
     * empty or when every entry is Integer.MIN_VALUE.
     */
    public static int findMax(final int[] array) {
        if (Utils.isEmpty(array)) {
            return RecyclerView.NO_POSITION;
        }
        int value = Integer.MIN_VALUE;
        for (int anArray : array) {
            if (anArray > value) {
                value = anArray;
            }
        }
        return value != Integer.MIN_VALUE ? value : RecyclerView.NO_POSITION;
    }

    // Passes prefetch positions on, clamping negative pixel distances to zero
    static class LayoutPrefetchRegistryImpl implements RecyclerView.LayoutManager.LayoutPrefetchRegistry {
        final FixStaggeredGridLayoutManager layoutManager;
        final RecyclerView.LayoutManager.LayoutPrefetchRegistry delegate;

        LayoutPrefetchRegistryImpl(FixStaggeredGridLayoutManager layoutManager, RecyclerView.LayoutManager.LayoutPrefetchRegistry delegate) {
            this.layoutManager = layoutManager;
            this.delegate = delegate;
            // Logged once per wrapper, that is, each time the delegate changes.
            Log.i(FixStaggeredGridLayoutManager.logTag, "LPRI created with " + delegate);
        }

        @Override
        public final void addPosition(final int layoutPosition, int pixelDistance) {
            // The delegate receives 0 in place of a negative distance, and the event is logged as
            // an error.
            if (pixelDistance < 0) {
                pixelDistance = 0;
                Log.e("#2354", "java.lang.IllegalArgumentException: Pixel distance must be non-negative");
            }
            this.delegate.addPosition(layoutPosition, pixelDistance);
        }
    }

}
