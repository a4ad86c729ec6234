package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;

/**
 * Linear layout, vertical on tablet layouts and horizontal otherwise, whose smooth scroll moves
 * at a steady, slower speed and stops with the target item fully shown.
 */
public class SmoothScrollerManager extends LinearLayoutManager {
    private static final float MILLISECONDS_PER_INCH = 100f;

    public SmoothScrollerManager(Context context) {
        super(context, context.getResources().getBoolean(R.bool.tablet_layouts) ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
