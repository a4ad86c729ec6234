package com.norvenia.photolab.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that the user cannot swipe; pages change only through setCurrentItem.
 */
public class NonSwipeViewPager extends ViewPager {

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With keepCurrentItem, the page index shown before is shown again with the new adapter when
     * it has that page; otherwise the pager starts at the first page.
     */
    public void setAdapter(PagerAdapter adapter, boolean keepCurrentItem) {
        final int currentItem = getCurrentItem();
        setAdapter(adapter);
        if (keepCurrentItem && adapter != null && currentItem < adapter.getCount()) {
            setCurrentItem(currentItem, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
