/*
 * Lays out a horizontal list itself when every item's wrap-content width fits inside the view
 * minus one divider at each end, spreading the items over the whole width and turning scrolling
 * off. Otherwise it hands the pass to the standard LinearLayoutManager layout. onLayoutChildren
 * measures items in position order, reusing attached views where it can and fetching the rest from
 * the recycler, then picks a layout. The filled flag it sets is what canScrollHorizontally and
 * canScrollVertically read until the next pass.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class FilledLinearLayoutManager extends LinearLayoutManager {
    private static final String logTag = Utils.getTag(FilledLinearLayoutManager.class);

    /**
     * True only after a pass in which every item fit; it blocks scrolling.
     */
    private boolean filled = false;

    /**
     * Scratch maps for one pass, keyed by adapter position: views already attached, and views
     * newly fetched from the recycler. Both, with itemSizes, are emptied in the finally block.
     */
    private final SparseArray<View> cachedViews = new SparseArray<>();
    private final SparseArray<View> scrapViews = new SparseArray<>();
    /**
     * Decorated measured width of each measured item, indexed by position.
     */
    private final ArrayList<Integer> itemSizes = new ArrayList<>();
    private Rect decorRect = new Rect();

    private final int horizontalDivider;
    private final boolean isTablet;
    private final int minItemWidth;

    public FilledLinearLayoutManager(final Context context) {
        super(context, HORIZONTAL, false);
        final Resources resources = context.getResources();
        horizontalDivider = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_item_horizontal_divider);
        isTablet = resources.getBoolean(R.bool.tablet);
        minItemWidth = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_min_width);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        final int dataSetSize = state.getItemCount();
        // With no items, every attached view is scrapped and the default layout is skipped.
        if (dataSetSize == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        boolean fallbackToDefaultImpl = true;
        try {
            //cache views
            {
                int c = getChildCount();
                for (int i = 0; i < c; i++) {
                    final View viewForPosition = getChildAt(i);
                    cachedViews.put(getPosition(viewForPosition), viewForPosition);
                }
            }

            // One divider is reserved at each end. With a divider of 16, totalWidth is 32 less
            // than getWidth().
            final int totalWidth = getWidth() - (horizontalDivider << 1);
            final int totalHeight = getHeight();
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(totalWidth, View.MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(totalHeight, View.MeasureSpec.AT_MOST);

            int viewWrapWidthSum = 0;
            // Starts at the minimum item width, so the equal slots used on tablets are never
            // narrower than it.
            int maxViewWrapWidth = minItemWidth;
            int n = 0;
            // Measuring stops once the summed widths reach totalWidth, because later items could
            // no longer fit.
            while (n < dataSetSize && viewWrapWidthSum < totalWidth) {
                View viewForPosition = cachedViews.get(n);
                if (viewForPosition == null) {
                    viewForPosition = recycler.getViewForPosition(n);
                    scrapViews.put(n, viewForPosition);
                }

                // A non-zero minimum width would push the measured width above the content's wrap
                // width.
                if(viewForPosition.getMinimumWidth() != 0){
                    //set min width to 0 before measuring
                    viewForPosition.setMinimumWidth(0);
                }
                calculateItemDecorationsForChild(viewForPosition, decorRect);
                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewForPosition.getLayoutParams();
                viewForPosition.measure(subtractMargins(widthSpec, params.leftMargin + decorRect.left, params.rightMargin + decorRect.right),
                        subtractMargins(heightSpec, params.topMargin + decorRect.top, params.bottomMargin + decorRect.bottom));
                final int childWidth = getDecoratedMeasuredWidth(viewForPosition);
                itemSizes.add(childWidth);
                viewWrapWidthSum += childWidth;

                if (childWidth > maxViewWrapWidth) {
                    maxViewWrapWidth = childWidth;
                }
                ++n;
            }

            //lay out the views if they all fit
            filled = n == dataSetSize && viewWrapWidthSum <= totalWidth;
            // Not filled: only the views fetched in this pass go back to the recycler; attached
            // ones are left for the default layout that runs below.
            if (!filled) {
                for (int i = scrapViews.size() - 1; i >= 0; --i) {
                    removeAndRecycleView(scrapViews.valueAt(i), recycler);
                }
            } else if (isTablet && maxViewWrapWidth * dataSetSize <= totalWidth) {
                int left = horizontalDivider + ((totalWidth - maxViewWrapWidth * dataSetSize) >> 1);
                for (int i = 0; i < dataSetSize; i++) {
                    View viewForPosition = cachedViews.get(i);
                    if (viewForPosition == null) {
                        viewForPosition = scrapViews.get(i);
                        addView(viewForPosition, i);
                    } else {
                        // Reused views leave the cache, so whatever remains there afterwards was
                        // not laid out.
                        cachedViews.remove(i);
                    }

                    final int height = getDecoratedMeasuredHeight(viewForPosition);
                    final int right = left + maxViewWrapWidth;
                    layoutDecorated(viewForPosition, left, 0, right - 1, height);
                    left = right;
                }
            } else {
                // Otherwise the spare width is cut into 2 × (count + 1) shares called decor; each
                // item is widened by decor on both sides and decor is left at each end. With
                // totalWidth 1000 and two items totalling 700, decor is 300 / 6 = 50, so the items
                // take 900 pixels with 50 left at each end.
                int emptySpace = totalWidth - viewWrapWidthSum;
                final int decor = emptySpace / ((dataSetSize + 1) << 1);
                int left = decor + horizontalDivider;

                for (int i = 0; i < dataSetSize; i++) {
                    View viewForPosition = cachedViews.get(i);
                    if (viewForPosition == null) {
                        viewForPosition = scrapViews.get(i);
                        addView(viewForPosition);
                    } else {
                        cachedViews.remove(i);
                    }

                    final int height = getDecoratedMeasuredHeight(viewForPosition);
                    final int right = left + itemSizes.get(i) + (decor << 1);
                    layoutDecorated(viewForPosition, left, 0, right - 1, height);
                    left = right;
                }
            }

            // Attached views whose positions lie outside 0 to count - 1 are still cached here and
            // are removed.
            if (filled) {
                // handle the cached views that were not laid out
                for (int i = cachedViews.size() - 1; i >= 0; --i) {
                    View viewForPosition = cachedViews.valueAt(i);
                    removeView(viewForPosition);
                }

                fallbackToDefaultImpl = false;
            }
        } catch (Throwable e) {
            // Any failure in the custom pass clears filled and leaves fallbackToDefaultImpl true,
            // so the standard layout runs.
            filled = false;
            e.printStackTrace();
        } finally {
            cachedViews.clear();
            scrapViews.clear();
            itemSizes.clear();
        }

        if (fallbackToDefaultImpl) {
            super.onLayoutChildren(recycler, state);
        }
    }

    /**
     * Shrinks an AT_MOST or EXACTLY spec by both margins and keeps its mode; an UNSPECIFIED spec,
     * or zero margins, come back unchanged. AT_MOST 500 with margins 10 and 20 becomes AT_MOST
     * 470.
     */
    private static int subtractMargins(final int measureSpec, final int startMargin, final int endMargin) {
        if (startMargin == 0 && endMargin == 0) {
            return measureSpec;
        }
        int mode = View.MeasureSpec.getMode(measureSpec);
        if (mode == View.MeasureSpec.AT_MOST || mode == View.MeasureSpec.EXACTLY) {
            int size = View.MeasureSpec.getSize(measureSpec) - startMargin - endMargin;
            return View.MeasureSpec.makeMeasureSpec(size, mode);
        }

        return measureSpec;
    }

    @Override
    public boolean canScrollHorizontally() {
        // Scrolling is off whenever the last layout fit every item.
        return !filled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return !filled && super.canScrollVertically();
    }
}
