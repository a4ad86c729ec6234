/*
 * Grid layout manager in which positions marked full-span take a whole row, every other position
 * takes one span, and no scrolling is done to show a requested child rectangle. The keys of
 * fullSpanRects are the full-span positions; their values are optional fixed offsets read by
 * FullSpanGridSpacingItemDecoration.
 */
package com.norvenia.photolab.controls.recycler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class FullSpanGridLayoutManager extends GridLayoutManager{

    @SuppressLint("UseSparseArrays")
    public HashMap<Integer, Rect> fullSpanRects = new HashMap<>(2);

    public FullSpanGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
			public int getSpanSize(int position) {
                return isFullSpan(position) ? FullSpanGridLayoutManager.this.getSpanCount() : 1;
            }
        });
    }

    public boolean isFullSpan(int position){
        return fullSpanRects.containsKey(position);
    }

    public Set<Integer> getFullSpanPositions(){
        // A read-only view backed by the map, so later markFullSpan calls show through.
        return Collections.unmodifiableSet(fullSpanRects.keySet());
    }

    public void markFullSpan(int position) {
        // Stores null, so the decoration computes this row's offsets rather than copying a stored
        // rectangle.
        fullSpanRects.put(position, null);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
        return false;
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }
}
