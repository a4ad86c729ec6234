/*
 * Lays out a main view and a second view side by side and, as the parent AppBarLayout scrolls,
 * moves, scales and fades them through translation, scale and alpha rather than layout. setImages
 * sizes both views from a maximum height and the width and gap ratios, and decides whether the
 * pair fits the display width. updateLayout then rebuilds every transform from the stored
 * verticalOffset; it runs after setImages, on size changes, on each new offset and from a delayed
 * runnable while a preview hold lasts. Each run also publishes middlePosition to a CustomBehavior
 * on the parent and drives the optional panel transformer and the visibility switcher.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class CollapsingCompositionLayout extends CollapsingToolbarLayout {

    private ViewVisibilitySwitcher visibilitySwitcher;
    private View mainView;
    private View secondView;
    private List<CollapsingView> collapsingViews;
    private View overlayView;
    private float widthRatio;
    private int maxOffset;
    /**
     * Two dp in pixels; it enters the fit check, the centering margin and every horizontal
     * translation.
     */
    private float dividerWidth = Utils.dpToPx(2.f);
    private int mainWidth;
    private int mainHeight;
    private int secondWidth;
    private int secondHeight;
    private float gapRatio;
    private boolean fitsScreen;
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            updateLayout();
        }
    };
    private AppBarLayout.OnOffsetChangedListener offsetListener;
    private ComboActionPanelTransformer panelTransformer;
    private int middlePosition;
    /**
     * Uptime deadline in milliseconds for the preview hold; zero means no hold.
     */
    public long holdUntilMillis;
    private int bottomPanelHeight;

    /**
     * Last offset from the AppBarLayout listener: zero when fully expanded, more negative as the
     * bar collapses.
     */
    int verticalOffset;
    public boolean correctionDisabled;
    public boolean overlayPreviewDisabled;

    public CollapsingCompositionLayout(final Context context) {
        super(context);
    }

    public CollapsingCompositionLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingCompositionLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    public void setBottomPanelHeight(int bottomPanelHeight) {
        this.bottomPanelHeight = bottomPanelHeight;
    }

    public float getDividerWidth() {
        return dividerWidth;
    }

    /**
     * maxHeight is the full expanded height, and each view's vertical margins are removed before
     * sizing. Example: maxHeight 1000 with 40 px of margins and widthRatio 0.75 gives a main view
     * 960 tall and 720 wide. The second view's width is gapRatio times its own height.
     */
    public void setImages(ViewVisibilitySwitcher visibilitySwitcher, View overlayView, View mainView,
                          View secondView, List<CollapsingView> collapsingViews, float maxHeight,
                          float widthRatio, float gapRatio, boolean preview, ComboActionPanelTransformer panelTransformer) {

        this.visibilitySwitcher = visibilitySwitcher;
        this.mainView = mainView;
        this.overlayView = overlayView;
        this.collapsingViews = collapsingViews;
        this.panelTransformer = panelTransformer;
        this.maxOffset = (int) maxHeight;
        this.gapRatio = gapRatio;
        this.widthRatio = widthRatio;

        ViewGroup.MarginLayoutParams mainLayoutParams = (ViewGroup.MarginLayoutParams) mainView.getLayoutParams();

        float maxHeightWithMargins = maxHeight - mainLayoutParams.topMargin - mainLayoutParams.bottomMargin;
        mainHeight = mainLayoutParams.height = (int) maxHeightWithMargins;
        mainWidth = mainLayoutParams.width = (int) (this.widthRatio * maxHeightWithMargins);
        // fitsScreen is set when both widths, less the divider, fit the display width. The main
        // view is then shifted by half of the divider plus the second width, which centers the
        // pair, and the bottom panel height is zeroed. Otherwise fitsScreen and the left margin
        // are cleared.
        if ((gapRatio + widthRatio) * maxHeight - dividerWidth < getResources().getDisplayMetrics().widthPixels) {
            // Example: maxHeight 800, margins 40, gapRatio 0.5, widthRatio 0.75 and a 5 px
            // divider. Then 1000 - 5 is under a 1080 px display, so the margin is (5 + 760 * 0.5)
            // / 2, truncated to 192.
            mainLayoutParams.leftMargin = (int) ((dividerWidth + maxHeightWithMargins * this.gapRatio) / 2);//align to the center
            fitsScreen = true;
            // Zeroing here overrides an earlier setBottomPanelHeight; a later call sets the value
            // again.
            bottomPanelHeight = 0;
        } else {
            mainLayoutParams.leftMargin = 0;
            fitsScreen = false;
        }
        mainView.setLayoutParams(mainLayoutParams);

        this.secondView = secondView;
        ViewGroup.MarginLayoutParams secondLayoutParams = (ViewGroup.MarginLayoutParams) secondView.getLayoutParams();

        maxHeightWithMargins = maxHeight - secondLayoutParams.topMargin - secondLayoutParams.bottomMargin;
        secondHeight = secondLayoutParams.height = (int) maxHeightWithMargins;
        secondWidth = secondLayoutParams.width = (int) (maxHeightWithMargins * this.gapRatio);
        secondView.setLayoutParams(secondLayoutParams);

        // A preview holds the expanded view for 2000 ms of uptime.
        this.holdUntilMillis = preview ? (SystemClock.uptimeMillis() + 2000) : 0;

        updateLayout();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout width enters most formulas in updateLayout, so a size change recomputes them.
        updateLayout();
    }

    public void setDisableCorrection(boolean correctionDisabled) {
        this.correctionDisabled = correctionDisabled;
    }

    public void setDisableOverlayPreview(boolean overlayPreviewDisabled) {
        this.overlayPreviewDisabled = overlayPreviewDisabled;
    }

    /**
     * Runs updateLayout again about 250 ms later on an animation frame. updateLayout removes any
     * pending run first, so at most one waits.
     */
    private void scheduleLayout() {
        postOnAnimationDelayed(layoutRunnable, 250);
    }

    public final void updateLayout() {

        //cancel a pending delayed update
        removeCallbacks(layoutRunnable);

        if (mainView == null || secondView == null || correctionDisabled) {
            return;
        }

        // When the pair does not fit, the expanded height is capped so both views fit the current
        // width. Example: width 1080, gapRatio 0.5 and widthRatio 0.75 give 864, under a maxOffset
        // of 1000.
        int expandHeight = fitsScreen ? maxOffset : Math.min(maxOffset, (int) (getWidth() / (((float) gapRatio) + widthRatio)));

        // With those numbers and a 100 px bottom panel this is 1000 - 864 - 100 = 36. It is handed
        // to a CustomBehavior on the parent AppBarLayout when there is one.
        middlePosition = maxOffset - expandHeight - bottomPanelHeight;
        if (getParent() instanceof AppBarLayout) {
            AppBarLayout appBarLayout = (AppBarLayout) getParent();
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            CoordinatorLayout.Behavior behavior = lp.getBehavior();
            if (behavior instanceof CustomBehavior) {
                ((CustomBehavior) behavior).setMiddlePosition(middlePosition);
            }
        }
        int scrolledHeight = expandHeight - maxOffset;//scope [0; -maxHeight]
        // Position below which the second view and overlay are hidden at the end of the run.
        // Example: (1000 - 136) / 3 - 1000 = -712, using integer division; when fitsScreen it is
        // -expandHeight.
        float showThreshold = fitsScreen ? -expandHeight : (maxOffset + scrolledHeight) / 3 - maxOffset;
        int scrolledHeightWithBottomPanel = fitsScreen ? -expandHeight : scrolledHeight;
        // In the non-fitting case, while verticalOffset stays at or above bottomPanelHeight +
        // scrolledHeight (here 100 - 136 = -36), progress is verticalOffset / -36, rising from 0
        // to 1; below that it stays 1. Example: offset -18 gives 0.5, a shift of 50 and a position
        // of -68.
        float bottomPanelProgress = fitsScreen ? 0 : ((verticalOffset >= bottomPanelHeight + scrolledHeight) ? (((float) verticalOffset) / ((float) (bottomPanelHeight + scrolledHeight))) : 1.f);
        int bottomPanelShift = (int) (bottomPanelHeight * bottomPanelProgress);
        int position = verticalOffset - bottomPanelShift;
        int expandedPosition = maxOffset + position;

        if (panelTransformer != null) {
            // Half the width left over beside the main view at full height, never below zero; when
            // fitsScreen, the second view and divider are added in. Example: (1080 - 750) / 2 =
            // 165.
            float leftShiftRatio = Math.max(0, getWidth() + (fitsScreen ? (secondWidth + dividerWidth) : 0) - widthRatio * maxOffset) / 2;
            panelTransformer.setProgress(bottomPanelProgress, leftShiftRatio, fitsScreen);

            // Alpha stays 1 down to scrolledHeight, then drops linearly and reaches 0 after
            // another quarter of maxOffset - expandHeight. Example: with -136 and 136 it reaches 0
            // at -170.
            float visibility = position >= scrolledHeight ? 1.f : Math.min(1, Math.max(0, 1 - 4.f * ((float) (scrolledHeight - position) / (maxOffset - expandHeight))));
            panelTransformer.setAlpha(visibility);
        }
        boolean hold = false;
        // The hold applies only at position 0 while the deadline is still ahead. The assignment
        // inside the condition records it, and the run is rescheduled so the views update once the
        // deadline passes. While held, the main view, overlay and switcher keep their state.
        if (holdUntilMillis > 0 && position == 0 && (hold = holdUntilMillis > SystemClock.uptimeMillis())) {
            scheduleLayout();
        }

        // Reached when verticalOffset minus the bottom panel shift is not negative; the transforms
        // return to their rest values.
        if (position >= 0) {
            //extended state
            if (!hold) {
                visibilitySwitcher.setPrimaryVisible(true);
                if (overlayView != null) {
                    overlayView.setVisibility(VISIBLE);
                }
            }
            if (fitsScreen) {
                secondView.setVisibility(VISIBLE);
            }
            secondView.setAlpha(1);
            secondView.setTranslationY(0);
            secondView.setScaleX(1);
            secondView.setScaleY(1);
            if (fitsScreen) {
                // Shifts the second view left past the main view's width at the expanded height
                // plus half the leftover width. Example: widthRatio 0.75, gapRatio 0.5, expanded
                // height 800, width 1080, divider 5 gives 600 + (1080 - 1000 + 5) / 2 = 642.5.
                float summarySecondLayoutWidth = widthRatio * (maxOffset + scrolledHeight) + gapRatio * (maxOffset + scrolledHeight);
                float leftOffset = widthRatio * (maxOffset + scrolledHeight) + (getWidth() - summarySecondLayoutWidth + dividerWidth) / 2;
                secondView.setTranslationX(-leftOffset);
            } else {
                float translationX;
                if (position < scrolledHeightWithBottomPanel) {
                    translationX = -dividerWidth - widthRatio * expandedPosition;
                } else {
                    // The first term is -3 * (getWidth() - mainWidth) at position 0 and shrinks to
                    // zero as position reaches scrolledHeightWithBottomPanel.
                    translationX = (((float) position) / scrolledHeightWithBottomPanel - 1) * (getWidth() - mainWidth) * 3 - dividerWidth - widthRatio * expandedPosition;
                }
                secondView.setTranslationX(translationX);
            }
            if (!hold) {
                mainView.setScaleX(1);
                mainView.setScaleY(1);
                mainView.setTranslationX(0);
                mainView.setTranslationY(0);
                mainView.setAlpha(1);
                if (overlayView != null) {
                    overlayView.setAlpha(1);
                }
            }
            if (!Utils.isEmpty(collapsingViews)) {
                for (CollapsingView collapsingView : collapsingViews) {
                    collapsingView.view.setScaleX(1);
                    collapsingView.view.setScaleY(1);
                    collapsingView.view.setAlpha(1);
                }
            }
        } else {
            //collapsing state
            float xOffset;
            float newVerticalOffset;
            float newScale;
            float newAlpha;
            float newMainAlpha;
            // There are two phases. Between scrolledHeight and zero, the pair shrinks with
            // expandedPosition / maxOffset and slides. Below scrolledHeight, the scale is fixed at
            // the capped height, the pair is centered and pushed down by the distance past
            // scrolledHeight, and the second view fades.
            if (position >= scrolledHeight) {
                if (position < scrolledHeightWithBottomPanel) {
                    xOffset = (-dividerWidth - widthRatio * expandedPosition);
                } else {
                    xOffset = (((float) position) / scrolledHeightWithBottomPanel - 1) * (getWidth() - mainWidth) * 3 - dividerWidth - widthRatio * expandedPosition;
                }
                newVerticalOffset = -bottomPanelShift;
                // Example: position -68 gives 932 / 1000 = 0.932.
                newScale = (float) expandedPosition / maxOffset;
                newAlpha = 1;
                newMainAlpha = 1;
            } else {
                float summarySecondLayoutWidth = widthRatio * (maxOffset + scrolledHeight) + gapRatio * (maxOffset + scrolledHeight);
                float leftOffset = (fitsScreen ? -dividerWidth / 2 : -dividerWidth) - widthRatio * (maxOffset + scrolledHeight);
                float centeredLeftOffset = (getWidth() - summarySecondLayoutWidth) / 2;
                xOffset = leftOffset - centeredLeftOffset;
                float secondViewButtom = (scrolledHeight - position) - bottomPanelShift;
                // 0 at scrolledHeight and 1 at showThreshold; with -136 and -712, position -424
                // gives 0.5.
                float fromBottomPanelProgress = ((float) (scrolledHeight - position)) / (scrolledHeight - showThreshold);
                newAlpha = 1 - fromBottomPanelProgress;
                // The main view fades with the second view only when overlay preview is disabled.
                // Otherwise the overlay drops to 0 while the main view keeps its alpha.
                newMainAlpha = overlayPreviewDisabled ? newAlpha : 0;
                newVerticalOffset = secondViewButtom;
                newScale = ((float) (maxOffset + scrolledHeight)) / maxOffset;
            }
            secondView.setPivotX(secondWidth);
            secondView.setPivotY(secondHeight);
            secondView.setScaleX(newScale);
            secondView.setScaleY(newScale);
            secondView.setTranslationX(xOffset);
            secondView.setTranslationY(newVerticalOffset);
            secondView.setAlpha(newAlpha);
            secondView.setVisibility(VISIBLE);
            if (overlayPreviewDisabled) {
                mainView.setAlpha(newMainAlpha);
            }
            if (overlayView != null) {
                overlayView.setAlpha(newMainAlpha);
            }
            mainView.setPivotX(mainWidth);
            mainView.setPivotY(mainHeight);
            // Centers the main view in the current width, rounding up. While position is at or
            // above scrolledHeightWithBottomPanel, it adds a term that is -(width - mainWidth) / 2
            // at position 0 and zero at that bound. Example: 1080 and 720 center at 180.
            mainView.setTranslationX((int) Math.ceil(((float) getWidth() - mainWidth) / 2)
                    + ((position < scrolledHeightWithBottomPanel) ? 0 : (((float) (position) / scrolledHeightWithBottomPanel - 1) * ((float) getWidth() - mainWidth) / 2)));
            mainView.setTranslationY(newVerticalOffset);
            mainView.setScaleX(newScale);
            mainView.setScaleY(newScale);

            // Zero only in the lower phase when overlay preview is enabled; the collapsing views
            // then keep their earlier state.
            if (newMainAlpha != 0) {
                if (!hold) {
                    visibilitySwitcher.setPrimaryVisible(true);
                    if (overlayView != null) {
                        overlayView.setVisibility(VISIBLE);
                    }
                }
                if (!Utils.isEmpty(collapsingViews)) {
                    // Collapsing views are counter-scaled to keep their apparent size: scale 0.932
                    // gives about 1.073.
                    float newUnscale = 1 / newScale;
                    for (CollapsingView collapsingView : collapsingViews) {
                        collapsingView.updatePivot();
                        // For bottom-gravity views, which are cast to ViewGroup here, the first
                        // child gets a minimum width equal to the main width at the capped scale
                        // times |position / scrolledHeight|. Example: 720 * 0.864 rounds up to
                        // 623, and at half of scrolledHeight it becomes 311 after int truncation.
                        if ((collapsingView.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                            View child = ((ViewGroup) collapsingView.view).getChildAt(0);
                            float expandedScale = ((float) (maxOffset + scrolledHeight)) / maxOffset;
                            int minWidth = (int) Math.ceil(mainView.getLayoutParams().width * expandedScale);
                            float newCliparr = Math.abs(((float) position) / scrolledHeight);
                            minWidth *= newCliparr;
                            if (child.getMinimumWidth() != minWidth) {
                                child.setMinimumWidth(minWidth);
                            }
                        }
                        collapsingView.view.setScaleX(newUnscale);
                        collapsingView.view.setScaleY(newUnscale);
                        if (collapsingView.view.getAlpha() != 1) {
                            collapsingView.view.setAlpha(1);
                        }
                    }
                }
            }
        }
        // Checked after both branches, so views made visible earlier in this same run are hidden
        // again once position passes showThreshold.
        if (position < showThreshold) {
            visibilitySwitcher.setPrimaryVisible(false);
            secondView.setVisibility(View.GONE);
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        ViewParent p = getParent();
        if (p instanceof AppBarLayout) {
            // One listener instance is kept so detach removes the same object it added.
            if (offsetListener == null) {
                offsetListener = new OffsetUpdateListener();
            }
            ((AppBarLayout) p).addOnOffsetChangedListener(offsetListener);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ViewParent p = getParent();
        if (offsetListener != null && p instanceof AppBarLayout) {
            ((AppBarLayout) p).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }

    private class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * Starts at Integer.MIN_VALUE so the first callback always passes.
         */
        private int lastOffset = Integer.MIN_VALUE;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (verticalOffset == lastOffset) {
                return;
            }
            lastOffset = verticalOffset;

            // Also skipped when the offset already matches the stored one, so repeated reports do
            // not rerun the layout.
            if (CollapsingCompositionLayout.this.verticalOffset != verticalOffset) {
                CollapsingCompositionLayout.this.verticalOffset = verticalOffset;
                updateLayout();
            }
        }
    }
}
