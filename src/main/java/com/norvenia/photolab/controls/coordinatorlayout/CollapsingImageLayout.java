/*
 * Sizes one image view from a height and a width ratio, then switches views by the parent
 * AppBarLayout's offset as it scrolls. At offset zero (fully expanded), the secondary view and the
 * switcher's primary are shown. Any negative offset hides the secondary view and hands the
 * switcher to its other view. The offset listener is added on attach and removed on detach.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

public class CollapsingImageLayout extends CollapsingToolbarLayout {

    View imageView;
    View secondaryView;
    ViewVisibilitySwitcher visibilitySwitcher;
    private int imageHeight;
    private AppBarLayout.OnOffsetChangedListener offsetListener;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Layout params are rewritten only when the view or the truncated height changes, while the
     * switcher and secondary view are replaced on every call. Example: height 600 with 20 px top
     * and bottom margins and ratio 0.75 gives 560 tall and 420 wide.
     */
    public void setImage(ViewVisibilitySwitcher switcher, View view, float height, float ratio, View secondaryView) {
        if (imageView != view || imageHeight != (int) height) {
            imageView = view;
            imageHeight = (int) height;

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            float heightWithoutMargins = height - lp.topMargin - lp.bottomMargin;
            lp.height = (int) heightWithoutMargins;
            int widthWithoutMargins = (int) (heightWithoutMargins * ratio);

            lp.width = widthWithoutMargins;
            view.setLayoutParams(lp);
        }

        this.visibilitySwitcher = switcher;
        this.secondaryView = secondaryView;
    }

    @Override
    public void onAttachedToWindow() {
        ViewParent p = getParent();
        if (p instanceof AppBarLayout) {
            // One listener instance is kept so detach removes the same object it added.
            if (offsetListener == null) {
                offsetListener = new OffsetUpdateListener();
            }
            ((AppBarLayout)p).addOnOffsetChangedListener(offsetListener);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ViewParent p = getParent();
        if (offsetListener != null && p instanceof AppBarLayout) {
            ((AppBarLayout)p).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }

    private class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Offsets that arrive before setImage are ignored.
            if (imageView == null || visibilitySwitcher == null) {
                return;
            }
            // Even an offset of -1 counts as collapsed here.
            boolean visible = verticalOffset >= 0;
            if (secondaryView != null) {
                secondaryView.setVisibility(visible ? VISIBLE : GONE);
            }
            visibilitySwitcher.setPrimaryVisible(visible);
        }
    }
}
