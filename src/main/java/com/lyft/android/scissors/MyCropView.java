/*
 * Shows an image behind an overlay color everywhere outside a centered crop viewport, and lets the
 * user pan it with one finger and pinch-zoom it with two. Touch events write points into
 * MyTouchManager, which owns scale and center, and each change rebuilds the image matrix from that
 * state. Glide loads images from uri with the view's rotation and flip. A restored crop's scale
 * and center wait in the scale and manualPoint fields until a drawable is set. fillCropNRotate
 * turns the current state back into a crop rectangle relative to the image.
 */
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import icepick.Icepick;
import icepick.State;

public class MyCropView extends AppCompatImageView {

    /**
     * angle, flip and uri are saved with the view's instance state through Icepick; scale and
     * position are not.
     */
    @State
    public int angle;
    @State
    public int flip;
    /**
     * Scale and center of a restored crop, handed to the touch manager each time a drawable is
     * set; a null manualPoint recenters the image.
     */
    public float scale;
    /**
     * Only copied from the crop model in setImage and back out in fillCropNRotate; nothing else in
     * this class reads it.
     */
    public float minimumScale;
    public PointF manualPoint;
    public MyTouchManager touchManager;
    private Paint overlayPaint = new Paint();
    private Matrix matrix = new Matrix();
    @State
    Uri uri;
    private RequestListener<Bitmap> requestListener;

    public MyCropView(Context context) {
        super(context);
        init(context, null);
    }

    public MyCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // MATRIX scale type makes ImageView draw with the matrix set in updateImageMatrix instead
        // of fitting the image itself.
        setScaleType(ImageView.ScaleType.MATRIX);
        CropViewConfig config = CropViewConfig.from(context, attrs);
        touchManager = new MyTouchManager(config);

        overlayPaint.setColor(getResources().getColor(com.norvenia.aiportraits.R.color.photoChooserOverlayColor));
    }

    /**
     * Stores the manual scale and position used the next time the image is laid out.
     *
     * @param futureScale       manual image scale
     * @param futureManualPoint manual image center, or null to reset it
     */
    public void setFutureManualScaleAndPosition(float futureScale, PointF futureManualPoint) {
        // Read by the touch manager's next setSizes, which runs for instance from onSizeChanged or
        // setViewportRatio.
        touchManager.manualScale = futureScale;

        if (futureManualPoint == null) {
            // (-1, -1) is the touch manager's marker for no manual position.
            touchManager.manualPoint.set(-1, -1);
        } else {
            touchManager.manualPoint.set(futureManualPoint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        int viewportWidth = touchManager.viewportWidth;
        int viewportHeight = touchManager.viewportHeight;

        final int width = getWidth();
        final int height = getHeight();
        // The viewport is centered; a 1080x1920 view with a 1080x1080 viewport gives left 0, top
        // 420, right 1080 and bottom 1500.
        final float left = (width - viewportWidth) / 2.0F;
        final float top = (height - viewportHeight) / 2.0F;
        final float right = width - left;
        final float bottom = height - top;

        // The side strips span only the viewport's height and the top and bottom strips the full
        // width, so the four rectangles never overlap and no area is painted twice.
        canvas.drawRect(0, top, left, bottom, overlayPaint);
        canvas.drawRect(0, 0, width, top, overlayPaint);
        canvas.drawRect(right, top, width, bottom, overlayPaint);
        canvas.drawRect(0, bottom, width, height, overlayPaint);
    }

    public final void updateImageMatrix() {
        if (touchManager != null && getDrawable() != null) {
            // Reset first because applyTransform only appends steps to whatever the matrix already
            // holds.
            matrix.reset();
            touchManager.applyTransform(matrix);
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The viewport and minimum scale depend on the view size, so both are recomputed before
        // the matrix.
        updateSizes();
        updateImageMatrix();
    }

    public float getImageRatio() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // For example 1000x800 gives 1.25; with no drawable the result is 0.
            return (float) drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();
        } else {
            return 0;
        }
    }

    public float getViewportRatio() {
        return touchManager.viewportRatio;
    }

    public void setViewportRatio(float ratio) {
        // A ratio of exactly 0 is replaced by the current image's ratio, which is again 0 without
        // a drawable, leaving computeViewport to use the image proportion once one is set.
        float newRatio = Float.compare(ratio, 0f) == 0 ? getImageRatio() : ratio;

        // The ratio also goes into the shared config, since setSizes reads it back from there.
        touchManager.setViewportRatio(newRatio);
        updateSizes();
        updateImageMatrix();
        invalidate();
    }

    public void setViewportRatio(float ratio, float padding) {
        float newRatio = Float.compare(ratio, 0f) == 0 ? getImageRatio() : ratio;

        touchManager.setViewportRatio(newRatio);
        updateSizes();
        updateImageMatrix();
        invalidate();
    }

    @Override
    public void setImageResource(int resId) {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), resId));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        // Sizes come first so setScaleAndPosition works with the new image's dimensions and
        // viewport; this is where a restored crop's scale and manualPoint are applied.
        updateSizes();
        touchManager.setScaleAndPosition(scale, manualPoint);
        updateImageMatrix();
        invalidate();
    }

    public final void updateSizes() {
        Drawable drawable = getDrawable();
        boolean noDrawable = drawable == null;

        // With no drawable both sizes are 0, which makes the touch manager skip scale and center.
        int drawableWidth = noDrawable ? 0 : drawable.getIntrinsicWidth();
        int drawableHeight = noDrawable ? 0 : drawable.getIntrinsicHeight();

        touchManager.setSizes(drawableWidth, drawableHeight, getWidth(), getHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The event still goes to the superclass first; its result is ignored and every event is
        // reported as consumed.
        super.dispatchTouchEvent(event);

        MyTouchManager manager = this.touchManager;
        int actionIndex = event.getActionIndex();
        // Only pointer indexes 0 and 1 are tracked; an action on index 2 or higher changes no
        // touch state but still redraws.
        if (actionIndex < manager.pointerCount) {
            if (MyTouchManager.isReleaseAction(event.getActionMasked())) {
                // Clears only the lifted pointer's slot; the other slot keeps its points.
                manager.previousPoints[actionIndex] = null;
                manager.currentPoints[actionIndex] = null;
            } else {
                for (int i = 0; i < manager.pointerCount; i++) {
                    if (i < event.getPointerCount()) {
                        float x = event.getX(i);
                        float y = event.getY(i);
                        // A pointer seen for the first time gets no previous point, so its first
                        // event causes no jump.
                        if (manager.currentPoints[i] == null) {
                            manager.currentPoints[i] = new TouchPoint(x, y);
                            manager.previousPoints[i] = null;
                        } else {
                            if (manager.previousPoints[i] == null) {
                                manager.previousPoints[i] = new TouchPoint();
                            }
                            manager.previousPoints[i].set(manager.currentPoints[i]);
                            manager.currentPoints[i].set(x, y);
                        }
                    } else {
                        // Slots beyond the pointers present in the event are cleared.
                        manager.previousPoints[i] = null;
                        manager.currentPoints[i] = null;
                    }
                }
            }

            // single pointer: move the image by the pointer's delta
            if (manager.countPointers() == 1) {
                // The delta is zero on a pointer's first event and when only slot 1 holds a point;
                // the center is not clamped here, so a drag can go past the limits until a
                // release.
                TouchPoint center = manager.center;
                TouchPoint delta;
                if (manager.currentPoints[0] != null) {
                    TouchPoint previous = manager.previousPoints[0] != null
                            ? manager.previousPoints[0] : manager.currentPoints[0];
                    delta = TouchPoint.subtract(manager.currentPoints[0], previous);
                } else {
                    delta = new TouchPoint();
                }
                center.add(delta);
            }

            // two pointers: zoom around the midpoint of the pointers
            if (manager.countPointers() == 2) {
                // difference gives the span vector from pointer 0 to pointer 1; when either
                // previous point is missing the current span is reused, making the ratio 1.
                TouchPoint current = MyTouchManager.difference(manager.currentPoints[0], manager.currentPoints[1]);
                TouchPoint previous = manager.previousPoints[0] != null && manager.previousPoints[1] != null
                        ? MyTouchManager.difference(manager.previousPoints[0], manager.previousPoints[1])
                        : MyTouchManager.difference(manager.currentPoints[0], manager.currentPoints[1]);
                float currentLength = current.getLength();
                float previousLength = previous.getLength();
                float newScale = manager.scale;
                // Scale follows the span ratio, e.g. a span growing from 200 to 250 takes scale 2
                // to 2.5; a zero previous span leaves it unchanged before the clamp to minScale
                // and maxScale.
                if (previousLength != 0.0F) {
                    newScale *= currentLength / previousLength;
                }
                if (newScale < manager.minScale) {
                    newScale = manager.minScale;
                }
                if (newScale > manager.maxScale) {
                    newScale = manager.maxScale;
                }
                // Moving the center by (midpoint - center) times this fraction keeps the image
                // point under the midpoint fixed: scale 2 to 2.5 gives -0.25, so a midpoint 100 px
                // right of center 500 moves the center to 475, and that point, 50 units out, stays
                // at 475 + 50 * 2.5 = 600.
                float scaleChange = (manager.scale - newScale) / manager.scale;
                manager.scale = newScale;
                // manualScale keeps the zoom when the layout is recomputed later.
                manager.manualScale = newScale;
                TouchPoint offset = TouchPoint.subtract(new TouchPoint(
                        (manager.currentPoints[0].x + manager.currentPoints[1].x) / 2.0F,
                        (manager.currentPoints[0].y + manager.currentPoints[1].y) / 2.0F), manager.center);
                offset.set(offset.x * scaleChange, offset.y * scaleChange);
                manager.center.add(offset);
                // The offset limits depend on scale, so they follow every zoom step.
                manager.updateOffsetLimits();
            }

            // Clamping happens only on a lift or cancel, so the image snaps back inside its limits
            // after the movement.
            if (MyTouchManager.isReleaseAction(event.getActionMasked())) {
                manager.clampCenter();
            }
            // Recorded as the manual position so a later layout keeps it.
            manager.manualPoint.set(manager.center.x, manager.center.y);
        }

        updateImageMatrix();
        invalidate();
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Reporting scrollability in every direction keeps parents that query their children from
        // taking over drags on this view.
        return true;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    public int getViewportWidth() {
        return touchManager.viewportWidth;
    }

    public int getViewportHeight() {
        return touchManager.viewportHeight;
    }

    public final boolean hasDrawable() {
        return getDrawable() != null;
    }

    public final CropNRotateBase fillCropNRotate(CropNRotateBase cropNRotate) {
        // Rotation, flip and aspect are written even without a drawable; everything after the
        // check needs one.
        cropNRotate.rotateDegrees = angle;
        cropNRotate.flip = flip;
        cropNRotate.aspect = getViewportRatio();

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return cropNRotate;
        }

        cropNRotate.pointF = new PointF(touchManager.center.x, touchManager.center.y);
        cropNRotate.minimumScale = minimumScale;
        cropNRotate.lastManualScale = touchManager.manualScale;
        // The (-1, -1) marker becomes null.
        cropNRotate.lastManualPoint = touchManager.manualPoint.x != -1 && touchManager.manualPoint.y != -1 ?
                new PointF(touchManager.manualPoint.x, touchManager.manualPoint.y) : null;
        cropNRotate.scale = touchManager.scale;

        int viewportWidth = getViewportWidth();
        int viewportHeight = getViewportHeight();

        // Built as a mapping from a unit square to view pixels and then inverted, so the viewport
        // maps back to fractions of the image.
        Matrix fromViewTransformation = new Matrix();

        // Both flips mirror around the middle of a unit square.
        final float sx = (flip & CropNRotateBase.FLIP_HORIZONTAL) != 0 ? -1 : 1;
        final float sy = (flip & CropNRotateBase.FLIP_VERTICAL) == 0 ? 1 : -1;
        fromViewTransformation.preScale(sx, sy, 0.5F, 0.5F);

        // Flip and rotation turn about the square's middle, then the square is stretched to the
        // drawable's intrinsic size.
        fromViewTransformation.postRotate(angle, 0.5F, 0.5F);
        int normalizedWidth = drawable.getIntrinsicWidth();
        int normalizedHeight = drawable.getIntrinsicHeight();

        fromViewTransformation.postScale(normalizedWidth, normalizedHeight);

        // Places the image at its current scale and center in view pixels.
        touchManager.applyTransform(fromViewTransformation);

        // Shifts the viewport's top-left to the origin, e.g. (1080 - 1080) / 2 = 0 and (1080 -
        // 1920) / 2 = -420; the integer division drops any half pixel.
        fromViewTransformation.postTranslate((viewportWidth - getWidth()) / 2, (viewportHeight - getHeight()) / 2);

        fromViewTransformation.invert(fromViewTransformation);

        // After the inversion this rectangle comes out as a bounding box in the unit square's
        // frame, before flip and rotation.
        cropNRotate.cropRect = new RectF(0, 0, viewportWidth, viewportHeight);
        fromViewTransformation.mapRect(cropNRotate.cropRect);

        return cropNRotate;
    }

    public void setImage(CropNRotateModel model, boolean lastPhoto) {
        // Falls back to the source uri when Utils.isUriEmpty holds for the cache uri.
        this.uri = com.norvenia.photolab.utils.Utils.isUriEmpty(model.uriPair.cache)
                ? model.uriPair.source.uri : model.uriPair.cache;
        // Without a saved crop, angle, flip, aspect, scale and position keep their current values.
        if (model.cropNRotate != null) {
            angle = model.cropNRotate.rotateDegrees;
            flip = model.cropNRotate.flip;
            // Runs before the new image loads, so a ratio of 0 takes the ratio of whatever
            // drawable is showing now.
            setViewportRatio(model.cropNRotate.aspect);
            // Held until a drawable reaches setImageDrawable.
            manualPoint = model.cropNRotate.pointF;
            scale = model.cropNRotate.scale;
            minimumScale = model.cropNRotate.minimumScale;
        }
        // lastPhoto decides whether a reduced thumbnail request is attached.
        loadImage(lastPhoto);
    }

    @Override
    public void setImageURI(Uri uri) {
        this.uri = uri;
        // A plain uri starts without rotation or flip; scale and manualPoint keep their old
        // values.
        this.angle = 0;
        this.flip = CropNRotateBase.FLIP_NONE;
        loadImage(false);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Icepick bundles the @State fields together with the superclass state.
        return Icepick.saveInstanceState(this, super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
        // Only uri, angle and flip come back, so the image is loaded again with them.
        loadImage(false);
    }

    public final void loadImage(boolean preview) {
        // Nothing is loaded when Utils.isUriEmpty holds for the uri.
        if (com.norvenia.photolab.utils.Utils.isUriEmpty(uri)) {
            return;
        }

        Context context = getContext();

        RequestManager rm = Glide.with(context);
        // The listener is captured when the request is built, so setRequestListener affects only
        // later loadImage calls.
        RequestBuilder builder = ((RequestBuilder) GlideUtils.withDefaults(context, rm
                .asBitmap()
                .load(GlideUtils.toLoadModel(uri)))
                .transform(new Utils.FlipAndRotateTransformation(angle, flip)))
                .listener(requestListener);

        // In preview mode a second request is attached through builder.thumbnail, sharing the same
        // listener.
        if (preview) {
            //noinspection CheckResult
            builder.thumbnail(
                    ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) rm
                            .asBitmap()
                            .load(GlideUtils.toLoadModel(uri))
                            .apply(com.norvenia.photolab.utils.Utils.formatOptions(context))
                    ).skipMemoryCache(true))
                            .diskCacheStrategy(DiskCacheStrategy.NONE))
                            .sizeMultiplier(0.1f))
                            .listener(requestListener));
        }

        // Glide replaces any earlier request aimed at this view.
        builder.into(this);
    }

    public void setRequestListener(RequestListener<Bitmap> requestListener) {
        this.requestListener = requestListener;
    }

}
