/*
 * Animates the preview card as the app bar scrolls between its middle position and full expansion.
 * Over that range the card morphs from a square in the container's right corner to the on-screen
 * bounds of the target preview view. Each offset change is first forwarded to the activity's own
 * listener and to a CustomBehavior. When the bar sits at or above the middle, the container has no
 * width yet, or the item is Pro, the card is not animated and the primary view is restored. In
 * every other case one progress value, relativeOffset, drives the card's scale, translation,
 * radius, alpha and clickability, the image matrix inside it, and the fade-in of the collapsing
 * views.
 */
package com.norvenia.photolab.activities;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class NewPhotoChooserActivity$11 implements AppBarLayout.OnOffsetChangedListener {

    private final FastOutSlowInInterpolator interpolator;
    /**
     * Extra vertical shift added to the card's top for multi-template layouts; it is zero
     * otherwise.
     */
    private final int containerOffset;
    final NewPhotoChooserActivity activity;
    final View container;
    final ImageView image;
    final AtomicBoolean wasExpanded;
    final CardView card;
    final int startX;
    final int cardSize;
    final View targetView;
    final ArrayList collapsingViews;
    final Resources resources;
    /**
     * Reused buffer for getLocationOnScreen, so the scroll callback allocates nothing.
     */
    final int[] location;
    final RectF previewRect;
    final RectF cardRect;
    final int cardRadius;
    final int cardPadding;
    final Matrix matrix;

    /**
     * MIN_VALUE does not match a normal offset, so the first eligible call lays out the card.
     */
    private int lastOffset = Integer.MIN_VALUE;

    NewPhotoChooserActivity$11(NewPhotoChooserActivity activity, Resources resources, View container, CardView card, int startX, int cardSize, View targetView, ArrayList collapsingViews, ImageView image, AtomicBoolean wasExpanded) {
        this.activity = activity;
        this.resources = resources;
        this.container = container;
        this.card = card;
        this.startX = startX;
        this.cardSize = cardSize;
        this.targetView = targetView;
        this.collapsingViews = collapsingViews;
        this.image = image;
        this.wasExpanded = wasExpanded;
        this.location = new int[2];
        this.previewRect = new RectF();
        // The -1 top keeps an unset rectangle from matching a real card top.
        this.cardRect = new RectF(-1.0F, -1.0F, -1.0F, -1.0F);
        this.cardRadius = Utils.dpToPx(8);
        this.cardPadding = Utils.dpToPx(8);
        this.matrix = new Matrix();
        this.interpolator = new FastOutSlowInInterpolator();
        this.containerOffset = activity.isMultiTemplate()?resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size):0;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if(!Utils.isActivityUnavailable(this.activity)) {
            if(this.activity.offsetListener != null) {
                this.activity.offsetListener.onOffsetChanged(appBarLayout, verticalOffset);
            }

            // minOffset is the middle position's scroll distance when the collapsing toolbar
            // supports one, else 0. With 0, the card animates at any offset below fully expanded.
            float minOffset = this.activity.collapsingToolbar instanceof CollapsingCompositionLayout?((CollapsingCompositionLayout)this.activity.collapsingToolbar).getMiddlePosition():0.0F;
            int containerWidth = this.container.getWidth();
            CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams()).getBehavior();
            if(behavior instanceof CustomBehavior) {
                ((CustomBehavior)behavior).onOffsetChanged(this.activity.appBarLayout, verticalOffset);
            }

            if(-verticalOffset <= minOffset || containerWidth == 0 || this.activity.isPro) {
                // 8 is View.GONE. A gone card leaves the switcher unchanged.
                if(this.card.getVisibility() != 8) {
                    this.activity.viewVisibilitySwitcher.setPrimaryVisible(true);
                }

            } else {
                this.activity.coordinatorLayout.getLocationOnScreen(this.location);
                int containerY = this.location[1];
                // Card top in screen pixels: the app bar's non-scrolling height plus the
                // coordinator's screen top, containerOffset and startX.
                int cardY = appBarLayout.getMeasuredHeight() - appBarLayout.getTotalScrollRange() + containerY + this.containerOffset + this.startX;
                // Skips all work when neither the offset nor the computed card top has changed,
                // for example on a repeated callback with the same offset.
                if(verticalOffset != this.lastOffset || this.cardRect.top != (float)cardY) {
                    this.lastOffset = verticalOffset;
                    this.cardRect.set((float)(containerWidth - this.cardSize), (float)cardY, (float)containerWidth, (float)(cardY + this.cardSize));
                    this.activity.viewVisibilitySwitcher.setPrimaryVisible(false);
                    this.targetView.getLocationOnScreen(this.location);
                    // The measured y is replaced by the toolbar height plus moreHeight below the
                    // coordinator top; only the measured x is kept.
                    this.location[1] = this.activity.toolbarHeight + this.activity.moreHeight + containerY;
                    // Width and height are multiplied by the view's current scale, giving the box
                    // it visually occupies.
                    this.previewRect.set((float)this.location[0], (float)this.location[1], (float)this.location[0] + (float)this.targetView.getWidth() * this.targetView.getScaleX(), (float)this.location[1] + (float)this.targetView.getHeight() * this.targetView.getScaleY());
                    // Morph the card from its corner slot towards the preview bounds as the app bar expands
                    float scaleCrop = (float)cardY - (float)containerY;
                    // Progress is 0 at verticalOffset = -previewSize and 1 at -minOffset. For
                    // example, previewSize 600, minOffset 200 and offset -400 give
                    // (-400+600)/(600-200) = 0.5. Scrolling further than previewSize clamps it at
                    // 0.
                    float relativeOffset = Math.max(0.0F, ((float)verticalOffset + (float)this.activity.previewSize) / ((float)this.activity.previewSize - minOffset));
                    float cardPivotX = (float)(this.cardSize / 2);
                    float cardPivotY = (float)(this.cardSize / 2);
                    // Radius shrinks from cardRadius to 1 px over the first fifth of progress. It
                    // is the full radius at 0, half at 0.1, and 1 px from 0.2 on; the int cast
                    // floors it.
                    float rCard = (float)Math.max(1, (int)(Math.max(0.0F, 1.0F - 5.0F * relativeOffset) * (float)this.cardRadius));
                    // Alpha rises from 0.8 to 1 over the same first fifth of progress.
                    float alpha = 0.8F + Math.min(0.2F, 5.0F * relativeOffset);
                    // At progress 0 this shrinks the card by cardPadding on each side, and the
                    // shrink fades to nothing at 1. For example, 8 px padding on a 160 px card
                    // starts at 2*8/160 = 0.1.
                    float scaleMagic = 2.0F * (1.0F - relativeOffset) * (float)this.cardPadding / (float)this.cardSize;
                    // Scale runs from 1 - scaleMagic at progress 0 to the preview-to-card width
                    // ratio at 1; scaleY does the same with heights.
                    float scaleX = 1.0F - scaleMagic + (this.previewRect.width() / this.cardRect.width() - 1.0F) * relativeOffset;
                    float scaleY = 1.0F - scaleMagic + (this.previewRect.height() / this.cardRect.height() - 1.0F) * relativeOffset;
                    // Takes the smaller of two shifts. Both are 0 at progress 0, so the card
                    // starts without horizontal movement.
                    float translationX = Math.min((1.0F - scaleX - scaleMagic) * cardPivotX, (this.previewRect.centerX() - this.cardRect.centerX()) * relativeOffset);
                    // scaleCrop is the card top relative to the coordinator and is added at every
                    // progress. The pull toward the preview's center grows on top of it.
                    float translationY = scaleCrop + (this.previewRect.centerY() - this.cardRect.centerY()) * relativeOffset;
                    this.card.setRadius(rCard);
                    this.card.setAlpha(alpha);
                    // The card takes clicks only near its corner position, below 30% progress.
                    this.card.setClickable(relativeOffset < 0.3D);
                    this.card.setTranslationX(translationX);
                    this.card.setTranslationY(translationY);
                    this.card.setPivotX(cardPivotX);
                    this.card.setPivotY(cardPivotY);
                    this.card.setScaleX(scaleX);
                    this.card.setScaleY(scaleY);
                    Drawable drawable = this.image.getDrawable();
                    if(drawable != null) {
                        int dw = drawable.getIntrinsicWidth();
                        int dh = drawable.getIntrinsicHeight();
                        int vw = this.image.getWidth();
                        int vh = this.image.getHeight();
                        if(dw != 0 && dh != 0 && vw != 0 && vh != 0) {
                            float imageScaleX;
                            float imageScaleY;
                            float offsetX;
                            float offsetY;
                            // After an expanded state, the image shrinks evenly around its center
                            // by (1 - p)^2 and fades out by mid progress. For example, p = 0.25
                            // gives scale 0.5625 and alpha 0.5.
                            if(this.wasExpanded.get()) {
                                this.image.setAlpha(Math.max(0.0F, Math.min(1.0F, 1.0F - 2.0F * relativeOffset)));
                                imageScaleY = (1.0F - relativeOffset) * (1.0F - relativeOffset);
                                offsetX = ((float)vw - (float)dw * imageScaleY) / 2.0F;
                                offsetY = ((float)vh - (float)dh * imageScaleY) / 2.0F;
                                imageScaleX = imageScaleY;
                            } else {
                                // Interpolate one axis from crop scale to fit scale; the offset keeps the crop scale
                                if(dw * vh > vw * dh) {
                                    // Example: a 200x100 drawable in a 100x100 view has crop scale
                                    // 1 and fit scale 0.5. At p = 0.5 the x scale is 0.75 and the
                                    // offset is (100-200)*0.5*0.5 = -25.
                                    imageScaleY = (float)vh / (float)dh;
                                    imageScaleX = imageScaleY - (imageScaleY - (float)vw / (float)dw) * relativeOffset;
                                    offsetX = ((float)vw - (float)dw * imageScaleY) * 0.5F * (1.0F - relativeOffset);
                                    offsetY = 0.0F;
                                } else {
                                    imageScaleX = (float)vw / (float)dw;
                                    imageScaleY = imageScaleX - (imageScaleX - (float)vh / (float)dh) * relativeOffset;
                                    offsetX = 0.0F;
                                    offsetY = ((float)vh - (float)dh * imageScaleX) * 0.5F * (1.0F - relativeOffset);
                                }

                                this.image.setAlpha(1.0F);
                            }

                            this.matrix.setScale(imageScaleX, imageScaleY);
                            // Translation is applied after scaling, in view pixels, rounded to
                            // whole pixels.
                            this.matrix.postTranslate((float)Math.round(offsetX), (float)Math.round(offsetY));
                            // An ImageView applies setImageMatrix only with the MATRIX scale type,
                            // so it is set on every update.
                            this.image.setScaleType(ImageView.ScaleType.MATRIX);
                            this.image.setImageMatrix(this.matrix);
                        }
                    }

                    if(!Utils.isEmpty(this.collapsingViews)) {
                        // 8 is GONE and 0 is VISIBLE, so collapsing views appear only in the
                        // second half of progress.
                        int visibility = relativeOffset < 0.5F?8:0;

                        for(CollapsingView collapsingView : (ArrayList<CollapsingView>)this.collapsingViews) {
                            if(collapsingView.view.getVisibility() != visibility) {
                                collapsingView.view.setVisibility(visibility);
                            }

                            if(visibility == 0) {
                                // Maps progress 0.5..1 onto 0..1 before easing, so alpha starts at
                                // 0 when the views first appear.
                                float alphaX = this.interpolator.getInterpolation((relativeOffset - 0.5F) / 0.5F);
                                collapsingView.updatePivot();
                                // These views are counter-scaled by the card's factors; for
                                // example, a card scale of 2 gives them 0.5.
                                collapsingView.view.setScaleX(1.0F / scaleX);
                                collapsingView.view.setScaleY(1.0F / scaleY);
                                collapsingView.view.setAlpha(alphaX);
                            }
                        }
                    }

                }
            }
        }
    }
}
