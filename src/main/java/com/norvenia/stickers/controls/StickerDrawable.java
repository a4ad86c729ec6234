/*
 * Abstract base for an editable sticker: it holds the sticker's rectangle, rotation, optional
 * aspect ratio and optional clip shape in a unit space that a parent matrix maps onto the canvas,
 * and subclasses supply only the kind and the content drawing. On each drawSticker call it first
 * refreshes the content size from the start matrix, which can relayout the rect or place it into a
 * pending clip, and then clips, rotates and calls drawContent. Gestures go through moveBy,
 * scaleAround and rotateAround, which respect the fixedMask bits and the min/max size ratios and
 * record changes as bits that isDirty reports. Clip fitting, snapping and moving return unstarted
 * ValueAnimators that drive setRectCoords, and state round-trips through saveState, the Bundle
 * constructor and create.
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.CycleInterpolator;

import androidx.core.graphics.drawable.DrawableCompat;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.MultiRectClip;
import com.norvenia.stickers.models.RectClip;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Line;
import com.norvenia.stickers.utils.SimpleAnimatorListener;

import org.xmlpull.v1.XmlPullParser;

/**
 * Sorting with compareTo puts higher priority first and, on equal priority, the sticker with the
 * newer action time first.
 */
abstract public class StickerDrawable extends Drawable implements Comparable {
    public static final String TAG = "StickerDrawable";

    /**
     * Used to read the shared dimension, color and drawable resources in initResources and to
     * build the FocusBorder.
     */
    final protected Context context;
    /**
     * Paint available to subclasses for content drawing; setAlpha and setColorFilter apply to it
     * rather than to any Drawable state.
     */
    final protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * Kept in the range [0, 360) by setRotation, so 360 is stored as 0 and -30 as 330.
     */
    protected float rotation = 0f; //degrees
    /**
     * Unrotated bounds in parent unit space, mutated in place by layout, moves and clip fitting;
     * getRect hands out a copy so callers cannot bypass those rules.
     */
    protected RectF rect = new RectF();
    /**
     * A value of -1 or any value not above zero means a free ratio; a positive value is multiplied
     * by the content size's width/height ratio to give the width/height ratio that layoutContent
     * forces on rect.
     */
    protected float aspectRatio = -1f;
    /**
     * Changed only through setStickerState, which also refreshes the action time and the saved
     * bounds.
     */
    StickerState state = StickerState.Visible;
    /**
     * Higher values sort before lower ones in compareTo, ahead of the action-time tiebreak;
     * restored from the Bundle but not otherwise set here.
     */
    private int priority = 0;
    /**
     * Only assigned through setLastActionTime, so every value given out in the process is unique
     * and larger than all earlier ones.
     */
    private long lastActionTime = 0;
    public boolean hasFocusBorder = true;
    /**
     * When false, drawSticker draws without applying rotation.
     */
    boolean rotatable = true;
    /**
     * Chooses whether drawSticker concatenates parentMatrix plus rotation on the canvas, or only
     * rotates the canvas about the mapped center and leaves parentMatrix to drawContent.
     */
    boolean rotateByMatrix = true;
    protected boolean focusable = true;
    /**
     * Starts with every bit set so a new sticker reads as fully dirty; bits used here are 1 move,
     * 2 size, 4 rotation, 16 size change from a new content size, and 7 for a full rect change.
     * Code here only ORs bits in or resets to all ones.
     */
    int dirtyFlags = Integer.MAX_VALUE;

    /**
     * Bits checked by hasFixedFlag: 1 blocks moving and forces centered scaling, 2 blocks
     * rotating, 4 blocks scaling, 8 hides the delete handle; the scale handle hides only when both
     * 4 and 2 are set.
     */
    protected int fixedMask = 0; // bit mask of fixed transformations

    boolean locked = false;
    /**
     * Reused by moveBy to hold the clamped center without allocating per touch event.
     */
    private PointF clampedPoint = new PointF();

    /**
     * Decides in drawFocusBorder which corner handle is drawn enlarged and glowing; DISABLED
     * suppresses all handles.
     */
    StickerDrawable.ActiveCornerState activeCornerState = StickerDrawable.ActiveCornerState.NORMAL;

    /**
     * Null until the first updateContentSize call; while null, layoutContent leaves rect untouched
     * if an aspect ratio is set and fitRectInClip defers clip placement.
     */
    protected PointF contentSize;

    protected Matrix matrix = new Matrix();
    /**
     * Scratch matrix shared by many methods; buildRotationMatrix returns it, so a returned matrix
     * is only valid until the next method that writes it.
     */
    private Matrix tempMatrix = new Matrix();
    /**
     * Scratch rect shared by the hit tests, computeFittedRect and applyClip; a rect returned from
     * computeFittedRect may be this object and must be read before another such call.
     */
    private RectF tempRect = new RectF();
    int maxSize = 500 * 500;
    /**
     * Bounds captured when the state becomes Transformed; empty means none, and computeClipRect
     * consumes and clears it.
     */
    private RectF savedRect = new RectF();
    /**
     * Rect actually used for drawing, equal to rect unless a margin on a rect clip shifts and
     * rescales it.
     */
    RectF drawRect = new RectF();
    private Paint shadowPaint = new Paint();
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    /**
     * Second scratch rect, needed because computeFittedRect keeps the saved current rect in
     * tempRect while it builds the result here.
     */
    private RectF scratchRect = new RectF();

    Clip clip;
    /**
     * Last non-null clip; it survives setClip(null) so fitRectInClip can still keep the offset
     * relative to the earlier clip.
     */
    Clip previousClip;
    /**
     * Set when a clip could not be fitted because the aspect ratio or content size was missing, so
     * placeInClipIfNeeded retries on the next content size update.
     */
    protected boolean needPlaceInClip = false;

    CycleInterpolator cycleInterpolator = new CycleInterpolator(0.5f);

    /**
     * Created lazily by the first drawFocusBorder call on a sticker without a clip, from the
     * shared static colors and drawables.
     */
    private FocusBorder focusBorder;

    /**
     * Global lock and counter behind setLastActionTime, shared by all instances so action times
     * stay unique across stickers.
     */
    private static final Object timeLock = new Object();
    private static volatile long lastActionCounter = -1L;

    /**
     * The rect is set silently before any other state exists, and setStickerState already assigns
     * the action time, so the lastActionTime check in initResources finds it set and skips.
     */
    private StickerDrawable(final Context context, final RectF rect) {
        this.context = context;
        setRectSilently(rect);
        setAspectRatio(-1f);

        setStickerState(StickerState.Visible);

        initResources();
    }

    /**
     * Restores a sticker from a saveState Bundle; each required entry that is missing or of the
     * wrong type throws IllegalArgumentException naming its key. The clip is set before the rect
     * so the layout inside setRectSilently already sees the clip and skips the unclipped edge
     * clamping.
     */
    public StickerDrawable(Context context, Bundle savedData) {
        this.context = context;

        // Absent when no clip was saved, in which case it stays false.
        needPlaceInClip = savedData.getBoolean(SAVED_NEED_PLACE_IN_CLIP, false);

        Object clipObj = savedData.get(SAVED_CLIP);
        if (clipObj instanceof Clip) {
            setClip((Clip) clipObj);
        }

        Object rectObj = savedData.get(SAVED_RECTANGLE);
        if (!(rectObj instanceof RectF)) {
            throw new IllegalArgumentException(SAVED_RECTANGLE);
        }
        setRectSilently((RectF) rectObj);

        Object arObj = savedData.get(SAVED_ASPECT_RATIO);
        if (!(arObj instanceof Float)) {
            throw new IllegalArgumentException(SAVED_ASPECT_RATIO);
        }
        setAspectRatio((Float) arObj);

        Object rotationObj = savedData.get(SAVED_ROTATION);
        if (!(rotationObj instanceof Float)) {
            throw new IllegalArgumentException(SAVED_ROTATION);
        }
        // Going through setRotation normalizes the saved angle into [0, 360) and marks rotation
        // dirty.
        setRotation((Float) rotationObj);

        Object stateObj = savedData.get(SAVED_STATE);
        if (!(stateObj instanceof StickerState)) {
            throw new IllegalArgumentException(SAVED_STATE);
        }
        setStickerState((StickerState) stateObj);

        Object priorityObj = savedData.get(SAVED_PRIORITY);
        if (!(priorityObj instanceof Integer)) {
            throw new IllegalArgumentException(SAVED_PRIORITY);
        }
        priority = (Integer) priorityObj;

        Object lastActionTimeObj = savedData.get(SAVED_LAST_ACTION_TIME);
        if (!(lastActionTimeObj instanceof Long)) {
            throw new IllegalArgumentException(SAVED_LAST_ACTION_TIME);
        }
        // A saved time not above the process counter is replaced by counter + 1, so restored
        // stickers keep unique times but not necessarily the saved values.
        setLastActionTime((Long) lastActionTimeObj);

        Object hasFocusBorderObj = savedData.get(SAVED_HAS_FOCUS_BORDER);
        if (!(hasFocusBorderObj instanceof Boolean)) {
            throw new IllegalArgumentException(SAVED_HAS_FOCUS_BORDER);
        }
        hasFocusBorder = (Boolean) hasFocusBorderObj;

        Object fixedMask = savedData.get(SAVED_FIXED_MASK);
        if (!(fixedMask instanceof Integer)) {
            throw new IllegalArgumentException(SAVED_FIXED_MASK);
        }
        this.fixedMask = (Integer) fixedMask;

        initResources();
    }

    public StickerDrawable(final Context context) {
        // The default rect spans x 0.15..0.85 and y -0.10..0.60, a 0.7 by 0.7 square.
        this(context, new RectF(0.15f, 0.02f - 0.12f, 0.15f + 0.7f, 0.6f));
    }

    public final boolean isFocusable() {
        return focusable && state != StickerState.NonFocusable;
    }

    /**
     * Loads the static resources once for all instances using double-checked locking, with
     * shadowRadius as the sentinel: it is assigned last, so a thread that sees it non-negative
     * sees every other field already set.
     */
    private void initResources() {
        Resources resources = context.getResources();

        if (shadowRadius < 0) {
            synchronized (resourceLock) {
                if (shadowRadius < 0) {
                    editIconSize = resources.getDimensionPixelSize(R.dimen.stckr_stickers_right_bottom_edit_icon_size);
                    shadowDelta = resources.getDimensionPixelSize(R.dimen.stckr_stickers_shadow_delta);
                    shadowColor = resources.getColor(R.color.stckr_stickers_shadow_color);
                    textDrawShadow = resources.getBoolean(R.bool.stckr_stickers_text_draw_shadow);
                    imageDrawShadow = resources.getBoolean(R.bool.stckr_stickers_image_draw_shadow);
                    croppedImageDrawShadow = resources.getBoolean(R.bool.stckr_stickers_cropped_image_draw_shadow);
                    frameColor = resources.getColor(R.color.stckr_edit_element_frame);
                    scaleControlColor = resources.getColor(R.color.stckr_edit_element_scale_control);
                    deleteControlColor = resources.getColor(R.color.stckr_edit_element_delete_control);
                    frameBackDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.stckr_edit_element_frame_back_control));
                    scaleControlDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.stckr_edit_element_frame_scale_control));
                    deleteControlDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.stckr_edit_element_frame_delete_control));
                    perspectiveDrawable = DrawableCompat.wrap(resources.getDrawable(R.drawable.stckr_edit_perspective));

                    // These locals shadow the static frame control colors and hold the separate
                    // icon tint colors, so the frame colors stay as loaded while the icons are
                    // tinted.
                    final int scaleControlColor = resources.getColor(R.color.stckr_edit_element_scale_icon_control);
                    final int deleteControlColor = resources.getColor(R.color.stckr_edit_element_delete_icon_control);
                    DrawableCompat.setTint(frameBackDrawable, scaleControlColor);
                    DrawableCompat.setTint(scaleControlDrawable, scaleControlColor);
                    DrawableCompat.setTint(deleteControlDrawable, deleteControlColor);
                    DrawableCompat.setTint(perspectiveDrawable, frameColor);
                    shadowRadius = resources.getDimensionPixelSize(R.dimen.stckr_stickers_shadow_radius);
                }
            }
        }

        // Covers the Bundle path as a fallback; the restored time is normally already positive.
        if (lastActionTime <= 0) {
            setLastActionTime(System.currentTimeMillis());
        }
    }

    /**
     * The four min/max ratios bound rect width and height in unit space for layoutContent and
     * scaleAround; subclasses may override them.
     */
    protected float getMinWidthRatio() {
        return 0.02f;
    }

    protected float getMinHeightRatio() {
        return 0.02f;
    }

    protected float getMaxWidthRatio() {
        return 0.95f;
    }

    protected float getMaxHeightRatio() {
        return 0.95f;
    }

    /**
     * Written into the Bundle by saveState and used by create to pick the subclass to rebuild.
     */
    abstract public StickerKind getKind();

    /**
     * Called from drawSticker inside a saved canvas state that already has the clip and, with
     * rotateByMatrix, the parent and rotation matrix applied.
     */
    abstract protected void drawContent(Canvas canvas, Matrix parentMatrix, Matrix startMatrix, PointF contentSize);

    public final boolean hasAspectRatio() {
        return aspectRatio > 0;
    }

    /**
     * Relayouts only when the value changes; setting the same ratio again marks nothing dirty.
     */
    public final void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            relayout();
        }
    }

    public final RectF getRect() {
        return new RectF(rect);
    }

    /**
     * Marks the full rect dirty (bits 7) even when layout leaves the rect unchanged, and returns
     * whether it actually changed.
     */
    public final boolean setRect(final RectF rect) {
        return applyRect(rect.left, rect.top, rect.right, rect.bottom, false) > 0;
    }

    /**
     * Same as setRect but marks nothing dirty, and returns 7 when the rect changed or 0 when not.
     */
    public final int setRectSilently(final RectF rect) {
        return applyRect(rect.left, rect.top, rect.right, rect.bottom, true);
    }

    public final boolean setRectCoords(float left, float top, float right, float bottom) {
        return applyRect(left, top, right, bottom, false) > 0;
    }

    /**
     * A zero width or height is widened by 1e-7 on each side, so 0.3..0.3 becomes about
     * 0.2999999..0.3000001, while a negative size throws. The layout runs with layoutInProgress
     * true so it marks nothing itself; dirtiness is decided once below from the silently flag.
     */
    public int applyRect(float left, float top, float right, float bottom, boolean silently) {
        float rectWidth = right - left;
        float rectHeight = bottom - top;
        if (rectWidth <= 0f || rectHeight <= 0f) {
            if (rectWidth == 0f) {
                right += 0.0000001f;
                left -= 0.0000001f;
                rectWidth = right - left;
            }
            if (rectHeight == 0f) {
                top -= 0.0000001f;
                bottom += 0.0000001f;
                rectHeight = bottom - top;
            }
            if (rectWidth < 0f || rectHeight < 0f) {
                throw new IllegalArgumentException("Illegal RectF: " + left + " x " + top + " - " + right + " x " + bottom);
            }
        }
        float oldLeft = rect.left;
        float oldRight = rect.right;
        float oldTop = rect.top;
        float oldBottom = rect.bottom;
        rect.set(left, top, right, bottom);
        layoutContent(true);
        // Compared after layoutContent, so a request that the size limits pull back to the old
        // rect counts as no change.
        boolean rectChanged = rect.left != oldLeft
                || rect.top != oldTop
                || rect.right != oldRight
                || rect.bottom != oldBottom;
        if (!silently) {
            markDirty(7);
        }
        return rectChanged ? 7 : 0;
    }

    /**
     * Runs layout outside a rect update, so any size change it makes is marked dirty.
     */
    protected void relayout() {
        layoutContent(false);
    }

    /**
     * Forces the aspect ratio, then the size limits, and recenters rect on its old center; returns
     * 2 when width or height changed, else 0. Without a clip, a resized rect has its center
     * clamped into [0, 1].
     */
    protected int layoutContent(boolean layoutInProgress) {
        float width = rect.width();
        float height = rect.height();
        float targetAspectRatio;

        if (hasAspectRatio()) {
            if (contentSize == null) {
                return 0;
            }

            // Ratio of the content size, not of rect; with an aspect ratio of 1 the rect takes the
            // content's shape.
            float fileAspectRatio = contentSize.x / contentSize.y;
            targetAspectRatio = aspectRatio * fileAspectRatio;
            float currentAspectRatio = width / height;

            if (Math.abs(aspectRatio - currentAspectRatio) > 0.001f || Math.abs(aspectRatio - targetAspectRatio) > 0.001f) {
                // Works out to target / current, so both branches give a width/height of exactly
                // targetAspectRatio. Example: rect 0.4 by 0.4, content 200 by 100, aspectRatio 1:
                // target 2, so need 0.8 by 0.4, then dividing both by sqrt(2) gives 0.566 by
                // 0.283, the same 0.16 area.
                float needAspectRatioRaw = aspectRatio / currentAspectRatio * fileAspectRatio;
                float needWidth;
                float needHeight;
                if (aspectRatio < targetAspectRatio) {
                    needWidth = width * needAspectRatioRaw;
                    needHeight = height;
                } else {
                    needHeight = height / needAspectRatioRaw;
                    needWidth = width;
                }

                // keep the area of the current rect
                float scaleFactor = (float) Math.sqrt(needWidth * needHeight / (width * height));

                width = needWidth / scaleFactor;
                height = needHeight / scaleFactor;
            }
        } else {
            // Without a forced ratio the current ratio is kept, so the clamps below resize without
            // distorting.
            targetAspectRatio = width / height;
        }

        // Max before min, each fitting the other side from the ratio. Example: width 1.2, height
        // 0.6, ratio 2: height becomes min(max(0.95/2, 0.02), 0.95) = 0.475 and width 0.95.
        if (width > getMaxWidthRatio()) {
            height = Math.min(Math.max(getMaxWidthRatio() / targetAspectRatio, getMinHeightRatio()), getMaxHeightRatio());
            width = height * targetAspectRatio;
        } else if (height > getMaxHeightRatio()) {
            width = Math.min(Math.max(getMaxHeightRatio() * targetAspectRatio, getMinWidthRatio()), getMaxWidthRatio());
            height = width / targetAspectRatio;
        }

        if (width < getMinWidthRatio()) {
            height = Math.max(Math.min(getMinWidthRatio() / targetAspectRatio, getMaxHeightRatio()), getMinHeightRatio());
            width = height * targetAspectRatio;
        } else if (height < getMinHeightRatio()) {
            width = Math.max(Math.min(getMinHeightRatio() * targetAspectRatio, getMaxWidthRatio()), getMinWidthRatio());
            height = width / targetAspectRatio;
        }

        int changes = 0;

        if (rect.width() != width) {
            changes |= 2;
            rect.left = rect.centerX() - width / 2;
            rect.right = rect.left + width;
            rect.right = rect.left + width;

            if (!hasClip()) {
                // The left edge below -width/2 means the center is below 0, and the right edge
                // above width/2 + 1 means the center is above 1; either case puts the center back
                // on that boundary.
                if (rect.left < -width / 2) {
                    rect.left = -width / 2;
                    rect.right = rect.left + width;
                } else if (rect.right > width / 2 + 1f) {
                    rect.right = width / 2 + 1f;
                    rect.left = rect.right - width;
                }
            }
        }

        if (rect.height() != height) {
            changes |= 2;
            rect.top = rect.centerY() - height / 2;
            rect.bottom = rect.top + height;

            if (!hasClip()) {
                if (rect.top < -height / 2) {
                    rect.top = -height / 2;
                    rect.bottom = rect.top + height;
                } else if (rect.bottom > height / 2 + 1f) {
                    rect.bottom = height / 2 + 1f;
                    rect.top = rect.bottom - height;
                }
            }
        }

        // Only a standalone layout marks dirty; inside applyRect or updateContentSize the caller
        // decides.
        if (!layoutInProgress) {
            markDirty(changes);
        }

        return changes;
    }

    /**
     * Scales the rect by a factor while keeping the touch point at the same relative spot, unless
     * scaling is fixed (bit 4) or the factor is 0 or 1. Returns true whenever it reaches
     * setRectCoords, even if the layout limits then leave the rect unchanged.
     */
    public boolean scaleAround(float scale, float x, float y, boolean force) {
        boolean absoluteMatrixApplied = hasFixedFlag(4);
        if (absoluteMatrixApplied) {
            return false;
        }

        if (scale < 0) {
            throw new IllegalArgumentException("scale < 0");
        }
        if (scale == 0 || scale == 1) {
            return false;
        }

        float oldWidth = rect.width();
        float oldHeight = rect.height();
        float newWidth = oldWidth * scale;
        float newHeight = oldHeight * scale;

        // scale around the center instead of the touch point
        boolean performingNormalizedScale = force //
                || newWidth > getMaxWidthRatio() //
                || newHeight > getMaxHeightRatio() //
                || hasFixedFlag(1);

        // The touch position across the rect, clamped to [0, 1], minus 0.5. Example: left 0.2,
        // width 0.4, x 0.3 gives -0.25; scale 1.5 makes width 0.6 and left 0.2 - 0.2 * 0.25 =
        // 0.15, and x is still a quarter of the way in.
        double xOffsetCenter = performingNormalizedScale ? 0 : Math.max(0, Math.min(1, (x - rect.left) / oldWidth)) - 0.5;
        double xScaledWidth = newWidth;
        float newLeft = (float) (rect.left - ((xScaledWidth - oldWidth) * (0.5 + xOffsetCenter)));
        float newRight = (float) (newLeft + xScaledWidth);

        double yOffsetCenter = performingNormalizedScale ? 0 : Math.max(0, Math.min(1, (y - rect.top) / oldHeight)) - 0.5;
        // The height comes from the new width: the old ratio without an aspect ratio, or width
        // divided by the forced target ratio with one, which reads contentSize and so relies on
        // updateContentSize having set it.
        double yScaledHeight = !hasAspectRatio()
                ? oldHeight * (double) (newRight - newLeft) / oldWidth
                : (double) (newRight - newLeft) / aspectRatio * contentSize.y / contentSize.x;
        float newTop = (float) (rect.top - ((yScaledHeight - oldHeight) * (0.5 + yOffsetCenter)));
        float newBottom = (float) (newTop + yScaledHeight);

        setRectCoords(newLeft, newTop, newRight, newBottom);
        return true;
    }

    /**
     * Normalizes with % and a +360 step, so 720 stores 0 and -30 stores 330; returns true and
     * marks bit 4 only when the stored angle changes.
     */
    public boolean setRotation(float rotation) {
        rotation = rotation % 360f;
        if (rotation < 0) {
            rotation += 360f;
        }
        if (this.rotation != rotation) {
            this.rotation = rotation;
            markDirty(4);
            return true;
        }
        return false;
    }

    public final float getRotation() {
        return rotation;
    }

    /**
     * Rounds to the nearest multiple of 90 with ties going up: 100 gives 90, 80 gives 90, 45 gives
     * 90, and 350 gives 360 rather than 0.
     */
    public final int getNearestRightAngle() {
        float rotation = this.rotation;
        float r90 = rotation % 90f;
        float r = r90 < 45f ? rotation : rotation + 90f;
        return (int) (r - r90);
    }

    /**
     * Rotates by deltaAngle and then shifts the rect by how far the anchor point moves when turned
     * by the opposite of the applied change about the rect center. With force, or if moving is
     * fixed, only the rotation is applied.
     */
    public boolean rotateAround(float deltaAngle, float applyAroundX, float applyAroundY, boolean force) {
        if (hasFixedFlag(2)) {
            return false;
        }

        float oldAngle = rotation;
        boolean rotationChanged = setRotation(rotation + deltaAngle);

        if (force) {
            return rotationChanged;
        }

        // Uses the normalized angle difference, which can wrap: old 350 plus 20 stores 10, so the
        // raw shift is 340 and the wrap below turns it into -20.
        float shift = oldAngle - rotation;

        shift = shift % 360f;
        if (shift > 180f) {
            shift = shift - 360f;
        } else if (shift < -180f) {
            shift = shift + 360f;
        }

        tempMatrix.reset();
        tempMatrix.postRotate(shift, rect.centerX(), rect.centerY());

        float[] points = new float[]{applyAroundX, applyAroundY};

        tempMatrix.mapPoints(points);

        // Returns true if either the offset or the rotation changed anything.
        return moveBy(points[0] - applyAroundX, points[1] - applyAroundY, null, null) || rotationChanged;
    }

    /**
     * Always refreshes the action time, even when the state is unchanged, which moves the sticker
     * ahead of equal-priority stickers in compareTo. Entering Transformed saves the current bounds
     * and any other new state discards them; returns whether isShown flipped.
     */
    public final boolean setStickerState(StickerState newState) {
        setLastActionTime(System.currentTimeMillis());
        if (state != newState) {
            if (newState == StickerState.Transformed) {
                saveBounds();
            } else {
                savedRect.setEmpty();
            }

            boolean oldIsShown = isShown();

            state = newState;

            return oldIsShown != isShown();
        }
        return false;
    }

    private void saveBounds() {
        savedRect.set(getRect());
    }

    private boolean hasSavedBounds() {
        return !savedRect.isEmpty();
    }


    /**
     * True for every state except Visible and NonFocusable.
     */
    public final boolean isShown() {
        return state != StickerState.Visible && state != StickerState.NonFocusable;
    }

    /**
     * Updates the content size first, since that can relayout or place the sticker in its clip, so
     * drawRect is copied from the final rect.
     */
    public void drawSticker(Canvas canvas, Matrix parentMatrix, Matrix startMatrix) {
        PointF contentSize = updateContentSize(parentMatrix, startMatrix);

        drawRect.set(rect);
        // With a margin on a rect clip, rect is mapped from the clip bounds into the
        // margin-reduced bounds, then one side is grown back so the width/height ratio matches
        // rect again. Example: rect ratio 2 and a mapped 0.4 by 0.3 rect widen to 0.6 by 0.3.
        if (clip instanceof RectClip || clip instanceof MultiRectClip) {
            if (clip.getClipParams().getMargin() > 0) {
                RectF bounds = clip.getBounds();
                RectClip.marginRect(bounds, clip.getClipParams(), drawRect);
                tempMatrix.setRectToRect(bounds, drawRect, Matrix.ScaleToFit.FILL);
                tempMatrix.mapRect(drawRect, rect);
                float drawRectScale = drawRect.width() / drawRect.height();
                float rectScale = rect.width() / rect.height();
                drawRect.inset(drawRectScale < rectScale ? (drawRect.width() - drawRect.height() * rectScale) / 2f : 0f,
                        drawRectScale > rectScale ? (drawRect.height() - drawRect.width() / rectScale) / 2f : 0f);
            }
        }

        // Everything from the clip to the rotation is undone by restoreToCount, so drawContent's
        // changes do not leak to the next sticker.
        int count = canvas.save();

        if (hasClip()) {
            clip.doClip(canvas, parentMatrix);
        }

        if (rotateByMatrix) {
            if (rotation != 0 && rotatable) {
                tempMatrix.reset();
                Matrix m = buildRotation(tempMatrix, parentMatrix, drawRect);
                canvas.concat(m);
            } else {
                canvas.concat(parentMatrix);
            }
        } else {
            // This path does not concatenate parentMatrix, so drawContent must map its coordinates
            // itself; it rotates the canvas about drawRect's center mapped to screen.
            if (rotatable) {
                RectF rotatedRect = new RectF();
                parentMatrix.mapRect(rotatedRect, drawRect);
                canvas.rotate(rotation, rotatedRect.centerX(), rotatedRect.centerY());
            }
        }

        drawContent(canvas, parentMatrix, startMatrix, contentSize);

        canvas.restoreToCount(count);
    }

    /**
     * Draws a blurred copy of the clip shape, only when the clip has an outer shadow and, for
     * image stickers, once the image has loaded. The radius is the shadow amount times 0.03 units
     * mapped to screen, clamped to at least 1 and to at most the smaller clip side times 100 for
     * the bottom shadow or 150 otherwise.
     */
    public final void drawShadow(final Canvas canvas, final Matrix matrix, boolean bottomShadow) {
        if (hasClip() && clip.getClipParams().getOutShadow() > 0 &&
                (!(this instanceof ImageStickerDrawable) || ((ImageStickerDrawable) this).isImageLoaded())) {
            if (clip.getClipParams().getOutShadow() > 0) {
                shadowPaint.setColor(shadowColor);
                float shadowRadius = clip.getClipParams().getOutShadow() * matrix.mapRadius(0.03f);
                shadowRadius = Math.max(1, Math.min(Math.min(clip.getBounds().width(), clip.getBounds().height())
                        * (bottomShadow ? 100 : 150), shadowRadius));
                BlurMaskFilter maskFilter = new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL);
                shadowPaint.setMaskFilter(maskFilter);
                clip.drawClip(canvas, shadowPaint, null, matrix);
            }
        }
    }

    /**
     * With a clip only the clip outline is stroked and no handles are drawn. Otherwise the frame
     * and the delete (top-left), scale (bottom-right) and layer (top-right, only with hasTouch)
     * handles are drawn in the sticker's rotated frame, matching the three corner hit tests.
     */
    protected void drawFocusBorder(Canvas canvas, Matrix parentMatrix, Matrix startMatrix, boolean hasTouch) {
        if (hasClip()) {
            strokePaint.setColor(0xFF0482FD);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(Clip.DEFAULT_DRAW_STROKE_WIDTH);
            clip.drawClip(canvas, strokePaint, contentSize, parentMatrix);
            return;
        } else {
            if (focusBorder == null) {
                focusBorder = new FocusBorder(context.getResources(), frameColor, scaleControlColor,
                        deleteControlColor, frameBackDrawable, scaleControlDrawable, deleteControlDrawable);
            }
        }


        canvas.save();
        canvas.concat(buildRotationMatrix(parentMatrix));
        // The rotation matrix is already on the canvas, so a later call that overwrites tempMatrix
        // does not affect this drawing.
        PointF contentSize = updateContentSize(parentMatrix, startMatrix);
        RectF frameRect = tempRect;
        frameRect.set(rect);
        if (hasClip()) {
            if (RectF.intersects(frameRect, clip.getBounds())) {
                frameRect.intersect(clip.getBounds());
            } else {
                frameRect.offset(-100000, -100000);
            }
        }

        FocusBorder border = focusBorder;
        StickerDrawable.ActiveCornerState cornerState = activeCornerState;
        boolean showDelete = !hasFixedFlag(8);
        boolean showScale = !(hasFixedFlag(4) && hasFixedFlag(2));
        // Rect is divided by the content size and the canvas multiplied back by it, so the halo
        // inset and circle radii are in units of that scaled space while the frame lands where the
        // rect is.
        float scaleX = 1f / contentSize.x;
        float scaleY = 1f / contentSize.y;

        int borderLayer = canvas.save();
        // draw the frame without the content's stretch so the stroke and handles keep their shape
        border.rect.set(frameRect);
        border.shaderMatrix.reset();
        border.shaderMatrix.preScale(scaleX, scaleY);
        border.shaderMatrix.mapRect(border.rect);
        border.shaderMatrix.reset();
        border.shaderMatrix.preScale(1f / scaleX, 1f / scaleY);
        canvas.concat(border.shaderMatrix);
        border.rect.inset(-border.haloRadius, -border.haloRadius);
        canvas.drawRect(border.rect, border.strokePaint);
        if (cornerState != StickerDrawable.ActiveCornerState.DISABLED) {
            // Corners are truncated to ints before the handles are centered on them.
            int left = (int) border.rect.left;
            int top = (int) border.rect.top;
            int right = (int) border.rect.right;
            int bottom = (int) border.rect.bottom;
            if (showDelete) {
                border.drawGlow(canvas, left, top, cornerState == StickerDrawable.ActiveCornerState.DELETE_PRESSED);
                canvas.drawCircle(left, top, cornerState == StickerDrawable.ActiveCornerState.DELETE_PRESSED
                        ? border.outerRadius : border.innerRadius, border.secondFillPaint);
                FocusBorder.drawCentered(canvas, border.thirdDrawable, left, top);
            }
            if (showScale) {
                border.drawGlow(canvas, right, bottom, cornerState == StickerDrawable.ActiveCornerState.SCALE_PRESSED);
                canvas.drawCircle(right, bottom, cornerState == StickerDrawable.ActiveCornerState.SCALE_PRESSED
                        ? border.outerRadius : border.innerRadius, border.fillPaint);
                FocusBorder.drawCentered(canvas, border.secondDrawable, right, bottom);
            }
            if (hasTouch) {
                border.drawGlow(canvas, right, top, cornerState == StickerDrawable.ActiveCornerState.LAYER_PRESSED);
                canvas.drawCircle(right, top, cornerState == StickerDrawable.ActiveCornerState.LAYER_PRESSED
                        ? border.outerRadius : border.innerRadius, border.fillPaint);
                FocusBorder.drawCentered(canvas, border.firstDrawable, right, top);
            }
        }
        // The first restore undoes the content scale and the second pairs with the save that
        // applied the rotation matrix.
        canvas.restoreToCount(borderLayer);
        canvas.restore();
    }

    /**
     * Ignored when no clip is set.
     */
    public final void setClipParams(final ClipParams clipParams) {
        if (hasClip()) {
            clip.setClipParams(clipParams);
        }
    }

    /**
     * A null clip clears the current clip but leaves previousClip as it was; any change resets
     * every dirty bit so the whole sticker is redrawn.
     */
    public final void setClip(Clip clip) {
        previousClip = clip != null ? clip : previousClip;
        this.clip = clip;
        dirtyFlags = Integer.MAX_VALUE;
    }

    public final boolean hasClip() {
        return clip != null;
    }

    public final boolean isClipEditable() {
        return hasClip() && clip.isEditable();
    }

    /**
     * Recomputes the content size from startMatrix each call; a first size triggers a full
     * relayout, and a changed size relayouts and marks bit 16 only if the rect moved. Example: a
     * matrix scaling by 1080 and 720 yields (1080, 720). Placement into a pending clip then runs,
     * since it needs this size.
     */
    protected PointF updateContentSize(Matrix parentMatrix, Matrix startMatrix) {
        // the unit square mapped by startMatrix gives the content size
        float[] inOutPnts = new float[]{
                0, 0, 1, 1,
        };
        startMatrix.mapPoints(inOutPnts);
        float contentBoundsW = Math.abs(inOutPnts[2] - inOutPnts[0]);
        float contentBoundsH = Math.abs(inOutPnts[3] - inOutPnts[1]);

        if (contentSize == null) {
            contentSize = new PointF(contentBoundsW, contentBoundsH);
            relayout();
        } else if (!contentSize.equals(contentBoundsW, contentBoundsH)) {
            contentSize.set(contentBoundsW, contentBoundsH);
            int changes = layoutContent(true);
            if (changes > 0) {
                markDirty(16);
            }
        }

        placeInClipIfNeeded();

        return contentSize;
    }

    /**
     * Builds an unstarted 150 ms animation that moves the rect's center to newCenter and scales it
     * so its longer side becomes 0.5; a 0.2 by 0.1 rect ends at 0.5 by 0.25. The clip is cleared
     * when the animation ends or is cancelled.
     */
    public final ValueAnimator animateMoveTo(PointF newCenter) {
        float destinationZoom = 0.5f;

        float drawableLength = Math.max(getRect().width(), getRect().height());
        float zoom = drawableLength / destinationZoom;

        tempRect.set(rect);
        tempRect.offset(newCenter.x - tempRect.centerX(), newCenter.y - tempRect.centerY());
        tempRect.inset((tempRect.width() - tempRect.width() / zoom) * 0.5f, (tempRect.height() - tempRect.height() / zoom) * 0.5f);

        final float startL = rect.left;
        final float startT = rect.top;
        final float startR = rect.right;
        final float startB = rect.bottom;

        final float toL = tempRect.left;
        final float toT = tempRect.top;
        final float toR = tempRect.right;
        final float toB = tempRect.bottom;

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", startL, toL),
                PropertyValuesHolder.ofFloat("t", startT, toT),
                PropertyValuesHolder.ofFloat("r", startR, toR),
                PropertyValuesHolder.ofFloat("b", startB, toB)
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            float offsetX = 0;
            float offsetY = 0;
            // Collects moveBy offsets made during the animation and adds them to each frame, so a
            // drag during the move is not overwritten by the interpolated rect.
            StickerDrawable.MoveToListener moveListener = new StickerDrawable.MoveToListener() {
                @Override
                public void onMove(float dx, float dy) {
                    offsetX += dx;
                    offsetY += dy;
                }
            };

            {
                // Installed as soon as animateMoveTo builds the listener, not when the animator
                // starts, and removed only in the end and cancel callbacks.
                StickerDrawable.this.moveListener = moveListener;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float left = (Float) animation.getAnimatedValue("l");
                float top = (Float) animation.getAnimatedValue("t");
                float right = (Float) animation.getAnimatedValue("r");
                float bottom = (Float) animation.getAnimatedValue("b");

                StickerDrawable.this.setRectCoords(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                StickerDrawable.this.moveListener = null;
                StickerDrawable.this.setClip(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                StickerDrawable.this.moveListener = null;
                StickerDrawable.this.setClip(null);
                // Cancel jumps to the computed target, without the collected drag offsets.
                StickerDrawable.this.setRectCoords(toL, toT, toR, toB);
            }
        });
        animator.setDuration(150);
        return animator;
    }

    /**
     * Non-null only while an animateMoveTo animation is pending or running; moveBy reports each
     * applied offset to it.
     */
    StickerDrawable.MoveToListener moveListener;

    /**
     * Moves the rect unless moving is fixed (bit 1), clamping its center to [0, 1] without a clip
     * or to an extended range with one; returns true only when a non-zero offset remains. The
     * MotionEvent and matrix arguments are not read.
     */
    public boolean moveBy(float offsetX, float offsetY, MotionEvent e, Matrix parentMatrix) {
        float x = rect.centerX() + offsetX;
        float y = rect.centerY() + offsetY;

        if (!hasFixedFlag(1)) {
            PointF xy = clampedPoint;
            // With a clip the center may leave the unit square by max(width, height) / 1.5: a 0.3
            // by 0.6 rect may center anywhere in [-0.4, 1.4].
            float scaleClampRatio = Math.max(rect.width(), rect.height()) / 1.5f;
            float l = !hasClip() ? 0 : -scaleClampRatio;
            float r = !hasClip() ? 1 : (1f + scaleClampRatio);
            float t = !hasClip() ? 0 : -scaleClampRatio;
            float b = !hasClip() ? 1 : (1f + scaleClampRatio);

            // x, y is the new center of the rect, not top-left
            if (x < l) {
                x = l;
            } else if (x > r) {
                x = r;
            }

            if (y < t) {
                y = t;
            } else if (y > b) {
                y = b;
            }
            xy.set(x, y);

            // The offsets are replaced by the clamped delta, so the rect and the move listener
            // both get the distance actually moved.
            offsetX = xy.x - rect.centerX();
            offsetY = xy.y - rect.centerY();

            if (!(offsetX == 0 && offsetY == 0)) {
                rect.offset(offsetX, offsetY);
                markDirty(1);
                if (moveListener != null) {
                    moveListener.onMove(offsetX, offsetY);
                }
                return true;
            }
        }
        return false;
    }

    private Matrix buildRotationMatrix(Matrix parentMatrix) {
        tempMatrix.reset();
        return buildRotatedMatrix(tempMatrix, parentMatrix);
    }

    private Matrix buildRotatedMatrix(Matrix destMatrix, Matrix parentMatrix) {
        return buildRotation(destMatrix, parentMatrix, rect);
    }

    /**
     * With a parent matrix, the pivot is mapped to screen and the rotation applied after the
     * parent, so it happens in screen space and a parent with unequal x and y scale does not skew
     * the rotated sticker.
     */
    private Matrix buildRotation(Matrix destMatrix, Matrix parentMatrix, RectF rotRect) {
        if (parentMatrix == null) {
            destMatrix.setRotate(rotation, rotRect.centerX(), rotRect.centerY());
        } else {
            float[] pivot = new float[]{rotRect.centerX(), rotRect.centerY()};
            parentMatrix.mapPoints(pivot);
            destMatrix.set(parentMatrix);
            destMatrix.postRotate(rotation, pivot[0], pivot[1]);
        }
        return destMatrix;
    }

    /**
     * Takes a point in screen coordinates, the space parentMatrix maps into.
     */
    public final boolean containsPoint(float x, float y, Matrix parentMatrix) {
        return hitTest(rect, x, y, parentMatrix);
    }

    /**
     * Returns the rect center in screen coordinates; a new PointF each call.
     */
    public final PointF mapCenter(Matrix parentMatrix) {
        float[] pnts = new float[]{rect.centerX(), rect.centerY()};
        if (rotation != 0 && rotatable) {
            Matrix rotationMatrix = buildRotationMatrix(parentMatrix);
            rotationMatrix.mapPoints(pnts);
        } else {
            parentMatrix.mapPoints(pnts);
        }
        return new PointF(pnts[0], pnts[1]);
    }


    /**
     * The icon size in pixels is converted to rect units via parentMatrix.mapRadius(1): 48 px at
     * 1000 px per unit gives 0.048. The hit area reaches one size outward from the corner and 0.3
     * of a size inward; with a clip set, hitTest tests the clip shape instead.
     */
    public final boolean hitBottomRightHandle(float x, float y, Matrix parentMatrix) {

        float mt = 1f;
        float size = editIconSize / parentMatrix.mapRadius(mt);
        RectF hitRect = tempRect;
        hitRect.set(
                rect.right - size * 0.3f,
                rect.bottom - size * 0.3f,
                rect.right + size,
                rect.bottom + size
        );
        return hitTest(hitRect, x, y, parentMatrix);
    }

    /**
     * Same area shape as the bottom-right test, mirrored to the top-left corner where the delete
     * handle is drawn.
     */
    public final boolean hitTopLeftHandle(float x, float y, Matrix parentMatrix) {

        float mt = 1f;
        float size = editIconSize / parentMatrix.mapRadius(mt);
        RectF hitRect = tempRect;
        hitRect.set(
                rect.left - size,
                rect.top - size,
                rect.left + 0.3f * size,
                rect.top + 0.3f * size
        );
        return hitTest(hitRect, x, y, parentMatrix);
    }

    /**
     * Same area shape, at the top-right corner where the layer handle is drawn.
     */
    public final boolean hitTopRightHandle(float x, float y, Matrix parentMatrix) {
        float mt = 1f;
        float size = editIconSize / parentMatrix.mapRadius(mt);
        RectF hitRect = tempRect;
        hitRect.set(
                rect.right - size * 0.3f,
                rect.top - size,
                rect.right + size,
                rect.top + size * 0.3f
        );
        return hitTest(hitRect, x, y, parentMatrix);
    }

    /**
     * Grows the tested rect to at least 0.08 on each side (a 0.02 wide rect gets an inset of
     * -0.03, giving 0.08) and leaves larger ones as they are. With a clip, the point is mapped
     * back through the inverted parent matrix and only the clip shape is tested.
     */
    private boolean hitTest(RectF syncRect, float x, float y, Matrix parentMatrix) {
        RectF rect = tempRect;
        rect.set(syncRect);
        float minHitTestSizeDelta = 0.08f;
        rect.inset(Math.min(0f, (rect.width() - minHitTestSizeDelta) / 2f), Math.min(0f, (rect.height() - minHitTestSizeDelta) / 2f));
        if (hasClip()) {
            float[] pts = new float[]{x, y};
            parentMatrix.invert(tempMatrix);
            tempMatrix.mapPoints(pts);
            return clip.contains(pts[0], pts[1]);
        } else {
            float[] pnts = new float[]{
                    rect.left, rect.top,
                    rect.right, rect.top,
                    rect.right, rect.bottom,
                    rect.left, rect.bottom};

            if (rotation == 0) {
                parentMatrix.mapPoints(pnts);
            } else {
                // Rotation is always about the sticker's own center, so handle areas turn with the
                // sticker.
                Matrix rotationMatrix = buildRotationMatrix(parentMatrix);
                rotationMatrix.mapPoints(pnts);
            }

            // the point is inside when it lies on the same side of every edge
            boolean sign = false;

            {
                // Corners are walked in order around the quad; the point is inside when all four
                // cross products share a sign, and a zero, meaning the point is on an edge's line,
                // counts as a hit at once.
                float ori = orientation(pnts[0], pnts[1], pnts[2], pnts[3], x, y);
                if (ori == 0f) {
                    return true;
                }
                sign = ori > 0f ? true : false;
            }
            {
                float ori = orientation(pnts[2], pnts[3], pnts[4], pnts[5], x, y);
                if (ori == 0f) {
                    return true;
                }
                if ((ori > 0f) != sign) {
                    return false;
                }
            }
            {
                float ori = orientation(pnts[4], pnts[5], pnts[6], pnts[7], x, y);
                if (ori == 0f) {
                    return true;
                }
                if ((ori > 0f) != sign) {
                    return false;
                }
            }
            {
                float ori = orientation(pnts[6], pnts[7], pnts[0], pnts[1], x, y);
                if (ori == 0f) {
                    return true;
                }
                if ((ori > 0f) != sign) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Fits the current rect at the given angle, or at the current angle for null.
     */
    private RectF getFittedRect(Float newRotation) {
        return computeFittedRect(newRotation, rect);
    }

    /**
     * Returns a rect that keeps the clip covered at the given rotation, or null when the current
     * rect already fits and the size limits leave it unchanged. The result may be tempRect or
     * scratchRect, so read it before calling anything that reuses them.
     */
    public final RectF computeFittedRect(Float newRotation, RectF newRect) {
        RectF currentRect = tempRect;
        currentRect.set(rect);
        // Applies the size limits by setting newRect for real, keeping the old rect in tempRect,
        // and restores it right after.
        setRectSilently(newRect);
        boolean matrixChanged = !rect.equals(newRect);
        if (matrixChanged) {
            // the size limits changed the rect, use the normalized one
            scratchRect.set(rect);
            newRect = currentRect = scratchRect;
        } else {
            currentRect = null;
        }
        rect.set(tempRect);

        float newAngle = newRotation == null ? rotation : newRotation;
        // The rotated case runs when the current or the new angle is not a multiple of 180;
        // otherwise an unrotated rect that does not contain the clip bounds is refitted with
        // computeClipRect.
        if (hasClip() && contentSize != null && (rotation % 180f != 0 || newRotation != null && newRotation % 180 != 0)) {
            RectF r = clip.getBounds();
            float contentBoundsAspectRatio = contentSize.x / contentSize.y;
            //contentX,Y from 1 to max
            float contentX = contentBoundsAspectRatio > 1 ? contentBoundsAspectRatio : 1;
            float contentY = contentBoundsAspectRatio < 1 ? 1 / contentBoundsAspectRatio : 1;

            currentRect = scratchRect;
            currentRect.set(newRect);
            RectF clipBounds = tempRect;
            clipBounds.set(r);

            tempMatrix.reset();
            tempMatrix.setRotate(newAngle, clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.preScale(1f / contentX, 1f / contentY,
                    clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.postScale(contentX, contentY,
                    clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.mapRect(clipBounds);
            float currentRectW = clipBounds.width();
            float currentRectH = clipBounds.height();

            // The factor needed for the rect to cover the rotated clip box: a 0.6 by 0.6 box over
            // a 0.5 by 0.4 rect gives max(1.2, 1.5) = 1.5, growing it about its center to 0.75 by
            // 0.6.
            float minScale = Math.max(currentRectW / currentRect.width(), currentRectH / currentRect.height());
            if (minScale > 1f) {
                currentRect.inset(-currentRect.width() * (minScale - 1) / 2f, -currentRect.height() * (minScale - 1) / 2f);
            }

            RectF scaledRect = clipBounds;
            scaledRect.set(currentRect);

            tempMatrix.reset();
            tempMatrix.setRotate(newAngle, clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.preScale(1f / contentX, 1f / contentY,
                    clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.postScale(contentX, contentY,
                    clipBounds.centerX(), clipBounds.centerY());
            tempMatrix.mapRect(scaledRect);
            float newWidth = scaledRect.width();
            float newHeight = scaledRect.height();

            // The clip bounds shrunk by half the difference between the rotated rect box and the
            // rect size; each side of newCrop outside the rect adds its distance to the shift
            // below.
            RectF newCrop = new RectF(r);
            newCrop.inset((newWidth - currentRect.width()) / 2f, (newHeight - currentRect.height()) / 2f);

            float deltaX = 0;
            float deltaY = 0;

            deltaX += Math.min(0, newCrop.left - currentRect.left) + Math.max(0, newCrop.right - currentRect.right);
            deltaY += Math.min(0, newCrop.top - currentRect.top) + Math.max(0, newCrop.bottom - currentRect.bottom);

            currentRect.offset(deltaX, deltaY);

            // At exactly 90 or 270 the coverage above is used as is; other angles are refined by
            // Line.fitRect with tempMatrix as scratch.
            if (newAngle != 90f && newAngle != 270f) {
                clipBounds.set(r);
                Line.fitRect(clipBounds, currentRect, newAngle, contentBoundsAspectRatio, tempMatrix);
            }
        } else if (hasClip() && !newRect.contains(clip.getBounds())) {
            computeClipRect(this, clip, tempRect);
            currentRect = tempRect;
        }

        return currentRect;
    }

    /**
     * Snaps to the nearest right angle when within 5 degrees (87 or 93 go to 90, 50 stays) and
     * animates the rect to its fitted coverage over 200 ms. Returns null when neither the rect nor
     * the angle needs to change; the caller must start the animator.
     */
    public ValueAnimator animateSnapRotation() {
        Float autoNoSnapRotation = null;
        if (rotation != 0f) {
            float r90 = rotation % 90f;
            if (r90 > 45) {
                r90 -= 90f;
            }
            if (Math.abs(r90) < 5f) {
                // Can exceed 360: 358 gives -2 and a target of 360, which setRotation stores as 0
                // at the end.
                autoNoSnapRotation = rotation - r90;
            }
        }
        RectF fittedRect = getFittedRect(autoNoSnapRotation);
        // The target is copied into final floats at once because fittedRect may be a scratch rect
        // that later calls overwrite.
        if (fittedRect != null) {
            final float startL = rect.left;
            final float startT = rect.top;
            final float startR = rect.right;
            final float startB = rect.bottom;

            final float toL = fittedRect.left;
            final float toT = fittedRect.top;
            final float toR = fittedRect.right;
            final float toB = fittedRect.bottom;

            ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("l", startL, toL),
                    PropertyValuesHolder.ofFloat("t", startT, toT),
                    PropertyValuesHolder.ofFloat("r", startR, toR),
                    PropertyValuesHolder.ofFloat("b", startB, toB),
                    PropertyValuesHolder.ofFloat("rotate", rotation, autoNoSnapRotation != null ? autoNoSnapRotation : rotation)
            );
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float left = (Float) animation.getAnimatedValue("l");
                    float top = (Float) animation.getAnimatedValue("t");
                    float right = (Float) animation.getAnimatedValue("r");
                    float bottom = (Float) animation.getAnimatedValue("b");

                    StickerDrawable.this.setRectCoords(left, top, right, bottom);
                    StickerDrawable.this.setRotation((Float) animation.getAnimatedValue("rotate"));
                }
            });
            animator.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    StickerDrawable.this.setRectCoords(toL, toT, toR, toB);
                }
            });
            animator.setDuration(200);
            return animator;
        } else if (autoNoSnapRotation != null) {
            ValueAnimator animator = ValueAnimator.ofFloat(rotation, autoNoSnapRotation);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    StickerDrawable.this.setRotation((Float) animation.getAnimatedValue());
                }
            });
            animator.setDuration(200);
            return animator;
        }
        return null;
    }

    /**
     * Computes the target by applying the new clip for real and then puts the old rect back, so
     * the animation runs from the old rect to the fitted one while the new clip is already set.
     */
    public final ValueAnimator animateToClip(final Clip newClip) {

        // Cropped stickers drop their crop rect so the clip decides what is visible.
        if (this instanceof CroppedImageStickerDrawable) {
            ((CroppedImageStickerDrawable) this).setCropRect((RectF) null);
        }
        RectF drawRect = new RectF(rect);
        applyClip(newClip);
        RectF newRect = new RectF(rect);
        rect.set(drawRect);

        final float startL = rect.left;
        final float startT = rect.top;
        final float startR = rect.right;
        final float startB = rect.bottom;

        final float toL = newRect.left;
        final float toT = newRect.top;
        final float toR = newRect.right;
        final float toB = newRect.bottom;

        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", startL, toL),
                PropertyValuesHolder.ofFloat("t", startT, toT),
                PropertyValuesHolder.ofFloat("r", startR, toR),
                PropertyValuesHolder.ofFloat("b", startB, toB)
        );
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float left = (Float) animation.getAnimatedValue("l");
                float top = (Float) animation.getAnimatedValue("t");
                float right = (Float) animation.getAnimatedValue("r");
                float bottom = (Float) animation.getAnimatedValue("b");

                StickerDrawable.this.setRectCoords(left, top, right, bottom);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                StickerDrawable.this.setRectCoords(toL, toT, toR, toB);
            }
        });
        animator.setDuration(150);
        return animator;

    }

    /**
     * Lets the clip edit itself, then shifts the rect by the same center movement so the content
     * stays in place relative to the clip, and finally refits the rect to the edited clip size.
     */
    public final void editClip(RectF controlRect) {
        if (!isClipEditable()) return;

        float centerXBefore = clip.getBounds().centerX();
        float centerYBefore = clip.getBounds().centerY();
        clip.edit(controlRect);
        float offsetX = clip.getBounds().centerX() - centerXBefore;
        float offsetY = clip.getBounds().centerY() - centerYBefore;
        if (offsetX != 0 || offsetY != 0) {
            rect.offset(offsetX, offsetY);
            markDirty(7);
        }
        applyClip(clip); // change size
    }

    /**
     * The clip rect is computed before setClip so computeClipRect still compares against the old
     * clip; setRect then takes its values from tempRect before getFittedRect reuses it.
     */
    public final void applyClip(final Clip newClip) {
        if (this instanceof CroppedImageStickerDrawable) {
            ((CroppedImageStickerDrawable) this).setCropRect((RectF) null);
        }
        RectF rect = tempRect;
        computeClipRect(this, newClip, rect);
        setClip(newClip);
        setRect(rect);
        RectF fittedRect = getFittedRect(null);
        if (fittedRect != null) {
            setRect(fittedRect);
        }
    }

    /**
     * Called from updateContentSize, which is when the content size that an earlier failed
     * placement needed first exists.
     */
    protected final void placeInClipIfNeeded() {
        if (needPlaceInClip && hasClip()) {
            applyClip(clip);
        }
    }


    /**
     * Uses the bounds saved on entering Transformed when the clip is changing, else the current
     * rect; the saved bounds are cleared afterwards so they serve only one placement.
     */
    private static void computeClipRect(StickerDrawable drawable, Clip newClip, RectF rect) {
        RectF prevRect = drawable.hasSavedBounds() && (!drawable.hasClip() || !drawable.clip.equals(newClip)) ? drawable.savedRect : drawable.getRect();
        fitRectInClip(drawable, newClip, rect, prevRect);
        drawable.savedRect.setEmpty();

    }

    // rect - out
    private static void fitRectInClip(StickerDrawable drawable, Clip newClip, RectF rect, RectF prevRect) {
        // The output starts as the clip bounds and stays that way when the aspect ratio or content
        // size is missing, with placement flagged for a retry.
        RectF r = newClip.getBounds();
        rect.set(r);

        if (!(drawable.aspectRatio <= 0) && drawable.contentSize != null) {
            float contentBoundsAspectRatio = drawable.contentSize.x / drawable.contentSize.y;
            float fileAspectRatio = drawable.aspectRatio * contentBoundsAspectRatio;

            if (prevRect != null) {

                Clip currentClip = drawable.clip != null ? drawable.clip : drawable.previousClip;
                // When the new clip's center lies outside the current clip, the old rect is mapped
                // from the old clip bounds onto the new ones, stretching as needed.
                if (currentClip != null && !currentClip.getBounds().contains(r.centerX(), r.centerY())) {
                    // fit drawable by current clip

                    Matrix m = new Matrix();
                    m.setRectToRect(currentClip.getBounds(), r, Matrix.ScaleToFit.FILL);

                    rect.set(prevRect);
                    m.mapRect(rect);

                } else {

                    if (r.width() - prevRect.width() > 1e-05
                            || r.height() - prevRect.height() > 1e-05) {
                        // prevRect is smaller than the clip, enlarge it

                        prevRect = new RectF(prevRect);

                        float idealWidth = r.width() - prevRect.width();
                        float idealHeight = r.height() - prevRect.height();
                        // Grows prevRect by one uniform factor so it covers the clip: a 0.2 by 0.4
                        // rect in a 0.4 by 0.4 clip gets insets of 0.1 and 0.2, becoming 0.4 by
                        // 0.8. It is then shifted by twice each inset times its center's distance
                        // from the clip center.
                        float scale = Math.max(idealWidth / prevRect.width(), idealHeight / prevRect.height());

                        scale *= 0.5f;
                        float insetX = prevRect.width() * scale;
                        float insetY = scale * prevRect.height();
                        prevRect.inset(-insetX, -insetY);
                        prevRect.offset(insetX * 2f * (prevRect.centerX() - r.centerX()),
                                insetY * 2f * (prevRect.centerY() - r.centerY()));
                    }

                    float newLeft, newTop;
                    RectF cr;
                    if (drawable.previousClip != null && (cr = drawable.previousClip.getBounds()) != null
                            && (!drawable.hasClip() || !drawable.clip.equals(newClip))) {
                        // keep the offset relative to the previous clip
                        newLeft = r.left + (prevRect.left - cr.left);
                        newTop = r.top + (prevRect.top - cr.top);


                        if (drawable.hasClip() && drawable.clip.getBounds().contains(r.centerX(), r.centerY())) {
                            //move to new clip
                            newLeft += r.centerX() - drawable.clip.getBounds().centerX();
                            newTop += r.centerY() - drawable.clip.getBounds().centerY();
                        }

                        // Clamps the position so the rect covers the clip edges: its left and top
                        // no further in than the clip's, its right and bottom no further in than
                        // the clip's.
                        if (newLeft > r.left) {
                            newLeft = r.left;
                        } else if (newLeft + prevRect.width() < r.right) {
                            newLeft = r.right - prevRect.width();
                        }

                        if (newTop > r.top) {
                            newTop = r.top;
                        } else if (newTop + prevRect.height() < r.bottom) {
                            newTop = r.bottom - prevRect.height();
                        }

                    } else {
                        // Without a previous clip to anchor to, prevRect's own position is clamped
                        // the same way.
                        newLeft = prevRect.left > r.left ? r.left : (prevRect.right < r.right ? r.right - prevRect.width() : prevRect.left);
                        newTop = prevRect.top > r.top ? r.top : (prevRect.bottom < r.bottom ? r.bottom - prevRect.height() : prevRect.top);
                    }

                    rect.set(prevRect);
                    rect.offsetTo(newLeft, newTop);
                }
            } else {
                // Covers the clip with the content ratio, growing the short side and shifting
                // toward the crop rect's center by at most the growth; this branch casts the
                // drawable to ImageStickerDrawable.
                RectF cropRect = ((ImageStickerDrawable) drawable).getCropRect();

                if (fileAspectRatio > r.width() / r.height()) {
                    float newWidth = r.height() * fileAspectRatio;
                    float dx = newWidth - r.width();
                    rect.inset(-0.5f * dx, 0);
                    if (cropRect != null) {
                        float idealCenterX = 0.5f * newWidth;
                        float cropCenterX = cropRect.centerX() * newWidth;
                        rect.offset(Math.min(dx, Math.max(-dx, idealCenterX - cropCenterX)), 0);
                    }
                } else {
                    float newHeight = r.width() / fileAspectRatio;
                    float dy = newHeight - r.height();
                    rect.inset(0, -0.5f * dy);
                    if (cropRect != null) {
                        float idealCenterY = 0.5f * newHeight;
                        float cropCenterY = cropRect.centerY() * newHeight;
                        rect.offset(0, Math.min(dy, Math.max(-dy, idealCenterY - cropCenterY)));
                    }
                }
            }
            drawable.needPlaceInClip = false;
        } else {
            drawable.needPlaceInClip = true;
        }
    }

    /**
     * Gives each call a time strictly greater than any earlier one in the process: with the
     * counter at 1000, a time of 1000 becomes 1001, while 2000 is kept and becomes the counter.
     */
    private void setLastActionTime(long time) {
        synchronized (timeLock) {
            if (time <= lastActionCounter) {
                // fix time
                time = ++lastActionCounter;
            } else {
                // save new time
                lastActionCounter = time;
            }
            this.lastActionTime = time;
        }
    }

    /**
     * Since action times are unique per process, two different stickers never compare as 0;
     * passing anything other than a StickerDrawable throws ClassCastException.
     */
    @Override
    public int compareTo(Object another) {
        StickerDrawable drawable = (StickerDrawable) another;
        if (priority < drawable.priority) {
            return 1;
        } else if (priority > drawable.priority) {
            return -1;
        } else if (lastActionTime < drawable.lastActionTime) {
            return 1;
        } else if (lastActionTime > drawable.lastActionTime) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Drawing goes through drawSticker with explicit matrices; this and the other Drawable methods
     * below that throw are not used for stickers.
     */
    @Override
    @Deprecated
    public void draw(Canvas canvas) {
        throw new UnsupportedOperationException();
    }

    /**
     * Reports transparent so hosts never treat the sticker as covering what lies beneath.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public boolean setState(int[] stateSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getState() {
        throw new UnsupportedOperationException();
    }

    /**
     * Geometry is set in unit space through setRect and its variants instead of integer bounds.
     */
    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBounds(Rect bounds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStateful() {
        return false;
    }

    @Override
    public void setChangingConfigurations(int configs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDither(boolean dither) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        throw new UnsupportedOperationException();
    }

    /**
     * Changes are tracked through the dirty bits rather than Drawable invalidation.
     */
    @Override
    public void invalidateSelf() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearColorFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void jumpToCurrentState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Region getTransparentRegion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Drawable mutate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only adds bits; nothing in this class clears single bits.
     */
    protected final void markDirty(int flags) {
        dirtyFlags |= flags;
    }

    /**
     * True when any of the given bits is set.
     */
    public final boolean isDirty(int flags) {
        return (dirtyFlags & flags) != 0;
    }

    protected boolean isLocked() {
        return locked;
    }

    /**
     * True when any of the given bits is set, so a mask of several bits means any of them, not
     * all.
     */
    public final boolean hasFixedFlag(int flags) {
        return (fixedMask & flags) != 0;
    }

    /**
     * Does nothing in this class.
     */
    public void setImageLoader(IAsyncImageLoader imageLoader) {
    }

    // signed area: which side of the edge e1-e2 the point l lies on
    static private float orientation(float e1x, float e1y, float e2x, float e2y, float lx, float ly) {
        return (e2x - e1x) * (ly - e2y) - (lx - e2x) * (e2y - e1y);
    }

    /**
     * Shared by all instances and filled once by initResources; editIconSize is in pixels and -1
     * means not loaded yet.
     */
    protected static volatile float editIconSize = -1f;
    /**
     * Negative until loaded; initResources uses it as the loaded marker.
     */
    protected static volatile float shadowRadius = -1f;
    protected static volatile float shadowDelta;
    protected static volatile int shadowColor;

    protected static volatile boolean textDrawShadow;
    protected static volatile boolean imageDrawShadow;
    protected static volatile boolean croppedImageDrawShadow;
    protected static volatile int frameColor = -1;
    private static volatile int scaleControlColor = -1;
    private static volatile int deleteControlColor = -1;
    private static volatile Drawable frameBackDrawable = null;
    private static volatile Drawable scaleControlDrawable = null;
    private static volatile Drawable deleteControlDrawable = null;
    protected static volatile Drawable perspectiveDrawable = null;

    /**
     * Guards the one-time load of the static resources.
     */
    private static final Object resourceLock = new Object();

    /**
     * Keys shared by saveState and the Bundle constructor; renaming one breaks restoring earlier
     * saved state.
     */
    private static final String SAVED_RECTANGLE = "rectangle";
    private static final String SAVED_ASPECT_RATIO = "aspect_ratio";
    private static final String SAVED_ROTATION = "rotation";
    private static final String SAVED_STATE = "state";
    private static final String SAVED_PRIORITY = "priority";
    private static final String SAVED_LAST_ACTION_TIME = "last_action_time";
    private static final String SAVED_HAS_FOCUS_BORDER = "has_focus_border";
    private static final String SAVED_FIXED_MASK = "fixed_mask";
    private static final String SAVED_CLIP = "clip_data";
    private static final String SAVED_NEED_PLACE_IN_CLIP = "need_place_in_clip";

    /**
     * Writes the kind, geometry, state, priority, action time and flags; the clip is saved as a
     * clone so later edits to the live clip do not change the Bundle. The content size is not
     * saved and is recomputed on the next draw.
     */
    public Bundle saveState() {
        Bundle outState = new Bundle();
        outState.putParcelable(StickerKind.EXTRA, getKind());
        outState.putParcelable(SAVED_RECTANGLE, new RectF(rect));

        outState.putFloat(SAVED_ASPECT_RATIO, aspectRatio);
        outState.putFloat(SAVED_ROTATION, rotation);
        outState.putParcelable(SAVED_STATE, state);
        outState.putInt(SAVED_PRIORITY, priority);
        outState.putLong(SAVED_LAST_ACTION_TIME, lastActionTime);
        outState.putBoolean(SAVED_HAS_FOCUS_BORDER, hasFocusBorder);

        if (hasClip()) {
            outState.putParcelable(SAVED_CLIP, clip.clone());
            outState.putBoolean(SAVED_NEED_PLACE_IN_CLIP, needPlaceInClip);
        }
        outState.putInt(StickerDrawable.SAVED_FIXED_MASK, fixedMask);
        return outState;
    }

    /**
     * Rebuilds the subclass named by the saved kind; a missing or mistyped kind throws
     * IllegalArgumentException and an unhandled kind throws IllegalStateException.
     */
    public static StickerDrawable create(Context context, Bundle savedState, IAsyncImageLoader imageLoader) {
        if (!(savedState.get(StickerKind.EXTRA) instanceof StickerKind)) {
            throw new IllegalArgumentException("Undefined data format!");
        }

        StickerKind kind = (StickerKind) savedState.getParcelable(StickerKind.EXTRA);

        switch (kind) {
            case Text:
                return new TextStickerDrawable(context, savedState);
            case Image:
                return new ImageStickerDrawable(context, savedState, imageLoader);
            case CropZone:
                return new CropZoneStickerDrawable(context, savedState);
            case CroppedImage:
                return new CroppedImageStickerDrawable(context, savedState, imageLoader);
            case Watermark:
                return new WatermarkStickerDrawable(context, savedState, imageLoader);
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Receives each offset applied by moveBy while set; used by animateMoveTo to follow drags.
     */
    interface MoveToListener {
        void onMove(float dx, float dy);
    }

    /**
     * Which corner handle of the focused sticker is pressed, or whether the handles are off.
     */
    public enum ActiveCornerState {
        /**
         * No handle pressed: handles are drawn at their inner radius.
         */
        NORMAL,
        /**
         * drawFocusBorder draws the frame but no handles.
         */
        DISABLED,
        /**
         * Enlarges and glows the top-left delete handle.
         */
        DELETE_PRESSED,
        /**
         * Enlarges and glows the bottom-right scale handle.
         */
        SCALE_PRESSED,
        /**
         * Enlarges and glows the top-right layer handle, which is drawn only when touch is
         * present.
         */
        LAYER_PRESSED
    }
}
