/*
 * Draws an image sticker whose picture arrives asynchronously as a Bitmap or a Drawable, with 3D
 * camera tilt, flip and snap animations, clip shadows and an optional frame. The constructors
 * store the URI and loader and call loadImage, whose callbacks fill bitmap or drawable, record the
 * source size in bitmapRect, update the aspect ratio and set matrix2. drawContent then takes one
 * of three paths: a drawable stretched over a square, a CroppedImageStickerDrawable bitmap with
 * inner shadow and blur from the clip, or any other bitmap rendered into cachedBitmap and reused
 * until the dirty flags or a missing cache force a rebuild. rotateX, rotateY and rotateZ are
 * shared by moveBy, the animators, applyCamera and saveState, and the setters keep them in [0,
 * 360).
 */
package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.norvenia.stickers.frames.Frame;
import com.norvenia.stickers.frames.FrameDrawable;
import com.norvenia.stickers.frames.FrameDrawableFactory;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.Utils;

import pl.droidsonroids.gif.GifDrawable;

public class ImageStickerDrawable extends StickerDrawable {

    public static final String CLASS_NAME = "ImageStickerDrawable";
    public static final StickerKind KIND = StickerKind.Image;
    public static final String LOG_TAG = "ImageStickerDrawable";
    /**
     * Shared by all instances and used only by the snap animation in animateSnapRotation.
     */
    private static final Interpolator INTERPOLATOR = new DecelerateInterpolator();
    /**
     * Filled by onBitmapLoaded; drawContent uses it only while drawable is null, because the
     * drawable branch is checked first.
     */
    protected Bitmap bitmap;
    /**
     * Left and top stay 0 while right and bottom take the loaded pixel size, so the rect is the
     * full source area that updateMatrix maps onto rect.
     */
    RectF bitmapRect = new RectF(0, 0, 0, 0);
    protected Drawable drawable;
    /**
     * Set when a new bitmap arrives and cleared once the 30x30 blur copy has been redrawn from it.
     */
    boolean blurDirty;
    protected FrameDrawable frameDrawable;
    protected Uri imageUri;
    protected IAsyncImageLoader imageLoader;
    /**
     * Small blurred copy of the bitmap used for the clip blur; it is rebuilt only when it is
     * missing, recycled or not 30x30, or when blurDirty is set.
     */
    private Bitmap blurBitmap;
    RectF cropRect;
    /**
     * Scratch mapping overwritten on every draw path, so its value only holds until the next
     * drawContent or updateMatrix call.
     */
    private final Matrix matrix2 = new Matrix();
    private final Matrix tempMatrix2 = new Matrix();
    /**
     * -1 means unset; getImageAlpha turns any value outside 1..255 into 255.
     */
    public int imageAlpha = -1;
    private Camera camera;
    private Matrix cameraMatrix = new Matrix();
    /**
     * Tilt angles in degrees; every setter wraps them into [0, 360), while the Bundle constructor
     * restores the saved values as they were stored.
     */
    private float rotateX;
    private float rotateY;
    private float rotateZ;
    /**
     * When true, drags tilt the image instead of moving it, the focus border is hidden, and a
     * border plus the perspective icon are drawn.
     */
    public boolean rotateMode = false;
    private final Paint borderPaint = new Paint(Paint.DITHER_FLAG);
    private Paint bitmapPaint = new Paint(paint);
    /**
     * downTime identifies the current gesture; dragStartX/Y hold the angle accumulated in it, and
     * dragRange is the box of all accumulated angles seen so far.
     */
    private float downTime = 0;
    private float dragStartX = 0;
    private float dragStartY = 0;
    private RectF dragRange = new RectF();
    /**
     * Scratch point mapped through the frame matrix to fade a tilted frame.
     */
    private final float[] touchPoint = new float[]{0, 0};
    /**
     * Used only when non-null and the drawable is a GifDrawable, as the circular clip in
     * drawContent.
     */
    private Path clipPath;
    boolean loading = false;
    private Paint ringPaint = new Paint(paint);
    private final Paint shadowPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Margin around the image inside cachedBitmap (frame padding plus shadow room); it must
     * survive between draws because every draw uses it to map the cache back onto rect.
     */
    private RectF padding = new RectF();
    private RectF tempRect2 = new RectF();
    private Rect srcRect = new Rect();
    /**
     * Rendered image with padding, frame and shadow; recycled and replaced on each rebuild.
     */
    private Bitmap cachedBitmap;
    /**
     * Half-resolution ALPHA_8 mask reused by both the inner-shadow and blur passes while its size
     * still matches.
     */
    private Bitmap shadowBitmap;

    /**
     * Starts loading at once; with a null loader only the border paint is configured and nothing
     * is shown until setImageLoader supplies one.
     */
    public ImageStickerDrawable(Context context, Uri imageUri, IAsyncImageLoader imageLoader) {
        super(context);
        this.imageUri = imageUri;
        this.imageLoader = imageLoader;
        loadImage();
    }

    /**
     * Restores the keys written by saveState and throws when "image_uri" is absent or not a Uri,
     * or when "frame" exists but is not a Frame.
     */
    public ImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state);
        Object uri = state.get("image_uri");
        if (!(uri instanceof Uri)) {
            throw new IllegalStateException("");
        }
        imageUri = ((Uri) uri);
        // A missing key gives 0xff; a saved -1 comes back as -1, which getImageAlpha still reads
        // as 255.
        imageAlpha = state.getInt("image_alpha", 0xff);
        rotateX = state.getFloat("camera_rotate_x", 0);
        rotateY = state.getFloat("camera_rotate_y", 0);
        rotateZ = state.getFloat("camera_rotate_z", 0);
        this.imageLoader = imageLoader;
        if (state.containsKey("frame")) {
            Object frame = state.get("frame");
            if (frame instanceof Frame) {
                this.frameDrawable = FrameDrawableFactory.create(context, (Frame) frame);
            } else {
                throw new IllegalArgumentException("Undefined data format!");
            }
            // Called only when a frame is restored, marking flag 8 before the image is loaded.
            super.markDirty(8);
        }
        loadImage();
    }

    /**
     * While clipped, an unset aspect ratio (-1) allows 15; otherwise max(5, 5 / ratio), so a ratio
     * of 0.5 gives 10 and a ratio of 2 gives 5.
     */
    @Override
    protected final float getMaxWidthRatio() {
        if (hasClip()) {
            if (aspectRatio == -1) {
                return 3 * 5;
            }
            return Math.max(5, 5 / aspectRatio);
        }
        return super.getMaxWidthRatio();
    }

    /**
     * Mirror of the width limit: a ratio of 2 gives max(5, 10) = 10, and a ratio of 0.5 gives 5.
     */
    @Override
    protected final float getMaxHeightRatio() {
        if (hasClip()) {
            if (aspectRatio == -1) {
                return 3 * 5;
            }
            return Math.max(5, aspectRatio * 5);
        }
        return super.getMaxHeightRatio();
    }

    @Override
    protected final float getMinWidthRatio() {
        return 0.06f;
    }

    /**
     * Only very wide images get a lower floor: a ratio of 20 gives 0.5 / 20 = 0.025 instead of
     * 0.06.
     */
    @Override
    protected final float getMinHeightRatio() {
        return aspectRatio > 10 ?
                0.5f / aspectRatio :
                0.06f;
    }

    /**
     * Fractions (0..1) of the source bitmap used by the cache render; null here means the whole
     * bitmap is drawn.
     */
    protected RectF getCropFractions() {
        return null;
    }

    /**
     * Builds, but does not start, a flip about the vertical axis: X tilt is kept and Y becomes 180
     * - Y, so 0 goes to 180 and 180 goes back to 0.
     */
    public final ValueAnimator createFlipHorizontalAnimator() {
        tempRect2.set(getRect());
        // While clipped, the target rect is mirrored across the clip centre: a rect centred at 100
        // with the clip centred at 150 moves by 100 to centre 200, then computeFittedRect may
        // adjust it; a null result keeps the mirrored rect.
        if (hasClip()) {
            RectF clipRect = clip.getBounds();
            tempRect2.offset((clipRect.centerX() - getRect().centerX()) * 2, 0);
            RectF rectCenter = computeFittedRect(null, tempRect2);
            if (rectCenter != null) {
                tempRect2.set(rectCenter);
            }
        }
        return createRotationAnimator(tempRect2, rotateX % 360, 180 - rotateY % 360);
    }

    /**
     * Flip about the horizontal axis: X becomes 180 - X; Y 180 stays 180, and any other Y is
     * negated, so 30 ends as -30, which setRotationY wraps to 330.
     */
    public final ValueAnimator createFlipVerticalAnimator() {
        tempRect2.set(getRect());
        if (hasClip()) {
            RectF clipRect = clip.getBounds();
            tempRect2.offset(0, (clipRect.centerY() - getRect().centerY()) * 2);
            RectF rectCenter = computeFittedRect(null, tempRect2);
            if (rectCenter != null) {
                tempRect2.set(rectCenter);
            }
        }

        return createRotationAnimator(tempRect2,
                180 - rotateX % 360,
                rotateY % 360 == 180 ? 180 : -(rotateY % 360));
    }

    /**
     * Animates the four rect edges and the X and Y angles together over 400 ms; the caller must
     * start the returned animator.
     */
    private ValueAnimator createRotationAnimator(RectF end, final float rotationEndX, final float rotationEndY) {
        float l = rect.left;
        float t = rect.top;
        float r = rect.right;
        float b = rect.bottom;
        final float lr = end.left;
        final float tr = end.top;
        final float rr = end.right;
        final float br = end.bottom;

        // Both ends of each angle are normalized into [-180, 180], so going from 350 to 10 runs
        // from -10 to 10, 20 degrees, instead of 340 degrees.
        ValueAnimator ar = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofFloat("l", l, lr),
                PropertyValuesHolder.ofFloat("t", t, tr),
                PropertyValuesHolder.ofFloat("r", r, rr),
                PropertyValuesHolder.ofFloat("b", b, br),
                PropertyValuesHolder.ofFloat("rotateX", normalize(rotateX % 360), normalize(rotationEndX)),
                PropertyValuesHolder.ofFloat("rotateY", normalize(rotateY % 360), normalize(rotationEndY))
        );

        ar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // On each frame the rect and angles are set directly; negative interpolated angles
                // are wrapped by the setters.
                setRectCoords((Float) animator.getAnimatedValue("l"),
                        (Float) animator.getAnimatedValue("t"),
                        (Float) animator.getAnimatedValue("r"),
                        (Float) animator.getAnimatedValue("b"));
                ImageStickerDrawable.this.setRotationX((Float) animator.getAnimatedValue("rotateX"));
                ImageStickerDrawable.this.setRotationY((Float) animator.getAnimatedValue("rotateY"));
            }
        });
        // Cancel is routed to the end handler, so the target rect and angles are applied whether
        // the animation finishes or is cut short.
        ar.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setRectCoords(lr, tr, rr, br);
                setRotationX(rotationEndX);
                setRotationY(rotationEndY);
            }
        });

        ar.setDuration(400);
        return ar;
    }

    /**
     * Inputs come from a % 360 result, so they lie in (-360, 360) and leave in [-180, 180]; for
     * example 270 becomes -90 and -200 becomes 160.
     */
    private static float normalize(float angle) {
        if (angle > 180f) {
            return angle - 360f;
        } else if (angle < -180f) {
            return angle + 360f;
        }
        return angle;
    }

    public final void setRotation(float x, float y, float z) {
        setRotationX(x);
        setRotationY(y);

        // Adding 360 before the second modulo handles negatives: -30 gives (-30 + 360) % 360 =
        // 330, and 725 gives (5 + 360) % 360 = 5.
        rotateZ = ((z % 360.0f) + 360.0f) % 360.0f;
    }

    public final void setRotationX(float x) {
        rotateX = ((x % 360.0f) + 360.0f) % 360.0f;
    }

    public final void setRotationY(float y) {
        rotateY = ((y % 360.0f) + 360.0f) % 360.0f;
    }

    public final Uri getImageUri() {
        return imageUri;
    }

    /**
     * 0 and -1 both read as fully opaque 255, while for example 128 is returned unchanged.
     */
    public final int getImageAlpha() {
        return imageAlpha > 0 && imageAlpha < 256 ? imageAlpha : 255;
    }

    @Override
    public void setImageLoader(IAsyncImageLoader imageLoader) {
        // Passing the same loader again does nothing; a different one, including null, replaces it
        // and calls loadImage.
        if (this.imageLoader == imageLoader) return;
        this.imageLoader = imageLoader;
        loadImage();
    }

    /**
     * The border paint is configured before the null-loader check, so rotateMode borders have a 3
     * dp stroke in frameColor even when no image can load.
     */
    private void loadImage() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(frameColor);
        borderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, Resources.getSystem().getDisplayMetrics()));
        if (imageLoader == null) return;
        // Passes this sticker with the callbacks; each callback clears the loading flag.
        this.imageLoader.load(imageUri, this, new IAsyncImageLoader.OnLoaded() {
            @Override
            public final void onLoadStarted() {
                loading = false;
                drawable = null;
                bitmap = null;
            }

            @Override
            public final void onBitmapLoaded(Bitmap b) {
                loading = false;
                if (b.isRecycled()) {
                    throw new IllegalStateException(LOG_TAG + " Bitmap (" + imageUri.toString() + ") is recycled!");
                }
                bitmap = b;
                blurDirty = true;
                bitmapRect.right = b.getWidth();
                bitmapRect.bottom = b.getHeight();
                float ar = bitmapRect.right / bitmapRect.bottom;
                setAspectRatio(ar);
                updateMatrix();
                placeInClipIfNeeded();
            }

            @Override
            public final void onDrawableLoaded(Drawable d) {
                loading = false;
                drawable = d;
                if (drawable.getIntrinsicWidth() == -1 || drawable.getIntrinsicHeight() == -1) {
                    setAspectRatio(1);
                } else {
                    bitmapRect.right = drawable.getIntrinsicWidth();
                    bitmapRect.bottom = drawable.getIntrinsicHeight();
                    float ar = bitmapRect.right / bitmapRect.bottom;
                    setAspectRatio(ar);
                    updateMatrix();
                }
                placeInClipIfNeeded();
            }

            @Override
            public final boolean onLoaded(Uri data, Bitmap b) {
                loading = false;
                return false;
            }
        });
    }

    @Override
    protected final void relayout() {
        // The matrix is recomputed after the base layout so matrix2 follows the new rect.
        super.relayout();
        updateMatrix();
    }

    protected final void updateMatrix() {
        if (bitmap != null) {
            // FILL stretches each axis on its own, mapping the whole source onto rect.
            matrix2.setRectToRect(bitmapRect, rect, Matrix.ScaleToFit.FILL);
        }
    }

    @Override
    protected boolean isLocked() {
        return super.isLocked();
    }

    public final boolean isImageLoaded() {
        // A recycled bitmap counts as not loaded, so only a live bitmap or any drawable qualifies.
        return !loading && (drawable != null || (bitmap != null && !bitmap.isRecycled()));
    }

    public final RectF getCropRect() {
        // An empty crop rect is reported as null, the same as no crop.
        return cropRect != null && !cropRect.isEmpty() ? cropRect : null;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Only the cached-bitmap path falls through to the frame drawing at the end; the drawable and
     * cropped paths return early, and nothing is drawn before an image loads.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void drawContent(Canvas canvas,
                               Matrix baseMatrix, Matrix extraMatrix,
                               PointF scale) {
        if (drawable != null) {
            applyRotation(canvas, 1);

            // The drawable is laid out in a square whose side is the longer display side and
            // stretched onto rect, so its own intrinsic size does not limit quality.
            final int width = DisplayDimension.longerSide;
            final int height = DisplayDimension.longerSide;

            tempRect2.set(0, 0, width, height);
            matrix2.setRectToRect(tempRect2, rect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(matrix2);

            // For a circled GIF with a side of 1000: radius 500, border 38, shadow 23.75 (23 as
            // int); the grey ring sits at radius 458, the white one at 453.25, the clip at 439,
            // and bounds inset by 61 give an 878 px image whose half matches the clip radius.
            if (clipPath != null && (drawable instanceof GifDrawable)) {

                int radius = (int) (Math.min(width, height) / 2f);
                float borderWidth = radius * 0.076f;
                float shadowWidth = (borderWidth / 1.6f);

                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setColor(0x33000000);
                ringPaint.setStrokeWidth(borderWidth);

                canvas.drawCircle(width / 2, height / 2, radius - ((int) shadowWidth) - borderWidth / 2f, ringPaint);

                ringPaint.setColor(0xFFFFFFFF);
                ringPaint.setStrokeWidth(borderWidth);
                canvas.drawCircle(width / 2, height / 2, radius - ((int) shadowWidth) - shadowWidth, ringPaint);

                clipPath.reset();
                clipPath.addCircle(width / 2, height / 2, radius - ((int) shadowWidth) - borderWidth, Path.Direction.CW);
                Utils.clipPath(canvas, clipPath);

                int b = (int) (((int) shadowWidth) + borderWidth);
                drawable.setBounds(b, b, width - b, height - b);
            } else {
                drawable.setBounds(0, 0, width, height);
            }
            // Alpha is reapplied on every draw because the drawable keeps its own alpha.
            drawable.setAlpha(getImageAlpha());

            drawable.draw(canvas);
            canvas.restore();
            return;

        } else if (bitmap != null) {
            // Cropped stickers map the bitmap onto drawRect rather than rect and skip the cache
            // entirely.
            if (this instanceof CroppedImageStickerDrawable) {
                applyRotation(canvas, 1);

                tempRect2.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                matrix2.setRectToRect(tempRect2, drawRect, Matrix.ScaleToFit.FILL);
                canvas.save();
                canvas.concat(matrix2);
                // Inner shadow: a half-size alpha mask, for example 500x400 for a 1000x800 bitmap
                // with dx = dy = 2, is drawn in full bitmap coordinates with the same camera tilt
                // and the sticker rotation undone about the bitmap centre.
                if (hasClip() && clip.getClipParams().getInShadow() > 0) {
                    int shadowBmpW = (int) (bitmap.getWidth() / 2f);
                    int shadowBmpH = (int) (bitmap.getHeight() / 2f);
                    RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    float dx = (float) bitmap.getWidth() / shadowBmpW;
                    float dy = (float) bitmap.getHeight() / shadowBmpH;

                    Paint innerPaint = new Paint(paint);
                    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix m = new Matrix();
                    m.setScale(1f / dx, 1f / dy);
                    shader.setLocalMatrix(m);
                    // An ALPHA_8 bitmap drawn with a shader paint takes its colours from the
                    // shader, so the mask shows the image's own pixels.
                    innerPaint.setShader(shader);

                    if (shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != shadowBmpW || shadowBitmap.getHeight() != shadowBmpH) {
                        shadowBitmap = Bitmap.createBitmap(shadowBmpW, shadowBmpH, Bitmap.Config.ALPHA_8);
                    }
                    shadowBitmap.eraseColor(Color.TRANSPARENT);

                    // Stroke width follows the clip setting and the source-to-screen ratio:
                    // inShadow 30 with a 1000 px bitmap on a 500 px drawRect gives bw = 30 * 2 /
                    // 15 = 4, so a stroke of 8 blurred by 4.
                    float bw = clip.getClipParams().getInShadow() * ((bitmap.getWidth() / drawRect.width()) / 15);
                    Paint innerShadow = new Paint(paint);
                    innerShadow.setColor(Color.BLACK);
                    innerShadow.setStyle(Paint.Style.STROKE);
                    innerShadow.setStrokeWidth(bw * 2);
                    innerShadow.setMaskFilter(new BlurMaskFilter(bw, BlurMaskFilter.Blur.NORMAL));

                    Canvas c = new Canvas(shadowBitmap);
                    c.scale(1f / dx, 1f / dy);
                    applyCamera(c, rect.centerX(), rect.centerY(), 1);
                    c.rotate(-getRotation(), rect.centerX(), rect.centerY());

                    Matrix mClip = new Matrix();
                    // Maps the clip outline from drawRect space into bitmap space.
                    mClip.setRectToRect(drawRect, rect, Matrix.ScaleToFit.FILL);
                    clip.drawClip(c, innerShadow, null, mClip);

                    // SRC_OUT keeps black only where the mask is still transparent, so the result
                    // is the image everywhere except the blurred band along the clip edge.
                    c.drawColor(Color.BLACK, PorterDuff.Mode.SRC_OUT);

                    canvas.drawBitmap(shadowBitmap, null, rect, innerPaint);

                } else {
                    // With no inner shadow the bitmap is drawn at native size, and matrix2 scales
                    // it.
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }

                // Blur band: the 30x30 copy is blurred with radius 4 and scaled back up by the
                // shader, then painted only through a stroke along the clip outline with no mask
                // filter and no inversion.
                if (hasClip() && clip.getClipParams().getBlurSize() > 0) {
                    int shadowBmpW = (int) (bitmap.getWidth() / 2f);
                    int shadowBmpH = (int) (bitmap.getHeight() / 2f);
                    RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    float dx = (float) bitmap.getWidth() / shadowBmpW;
                    float dy = (float) bitmap.getHeight() / shadowBmpH;

                    boolean blur = false;
                    if (blurBitmap == null || blurBitmap.isRecycled()
                            || blurBitmap.getWidth() != 30 || blurBitmap.getHeight() != 30) {
                        blur = true;
                    }

                    // A new blur bitmap must always be redrawn; an existing one is redrawn only
                    // after a new image loads.
                    boolean redraw = blur || blurDirty;

                    if (blur) {
                        blurBitmap = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
                    }
                    if (redraw) {
                        blurDirty = false;
                        Canvas c = new Canvas(blurBitmap);
                        Matrix m = new Matrix();
                        m.setRectToRect(rect, new RectF(0, 0, 30, 30), Matrix.ScaleToFit.FILL);
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
                        c.drawBitmap(bitmap, m, p);
                        BlurHelper.blurBitmap(blurBitmap, 4);
                    }

                    Paint innerPaint = new Paint(paint);
                    BitmapShader shader = new BitmapShader(blurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    Matrix m = new Matrix();
                    m.setScale((float) shadowBmpW / 30f, (float) shadowBmpH / 30f);
                    shader.setLocalMatrix(m);
                    innerPaint.setShader(shader);

                    if (shadowBitmap == null || shadowBitmap.isRecycled() || shadowBitmap.getWidth() != shadowBmpW || shadowBitmap.getHeight() != shadowBmpH) {
                        shadowBitmap = Bitmap.createBitmap(shadowBmpW, shadowBmpH, Bitmap.Config.ALPHA_8);
                    }
                    shadowBitmap.eraseColor(Color.TRANSPARENT);

                    float bw = clip.getClipParams().getBlurSize() * ((bitmap.getWidth() / drawRect.width()) / 15);
                    Paint innerShadow = new Paint(paint);
                    innerShadow.setColor(Color.BLACK);
                    innerShadow.setStyle(Paint.Style.STROKE);
                    innerShadow.setStrokeWidth(bw * 2);

                    Canvas c = new Canvas(shadowBitmap);
                    c.scale(1f / dx, 1f / dy);
                    applyCamera(c, rect.centerX(), rect.centerY(), 1);
                    c.rotate(-getRotation(), rect.centerX(), rect.centerY());

                    Matrix mClip = new Matrix();
                    mClip.setRectToRect(drawRect, rect, Matrix.ScaleToFit.FILL);
                    clip.drawClip(c, innerShadow, null, mClip);

                    canvas.drawBitmap(shadowBitmap, null, rect, innerPaint);
                }

                canvas.restore();
                // Dirty flags are cleared even though this path keeps no cache.
                dirtyFlags = 0;
                return;
            } else {
                // Precedence reads as (not locked and dirty) or cache missing, so a locked sticker
                // is rebuilt only when its cache is gone or recycled.
                if (!isLocked() && super.isDirty(14) ||
                        cachedBitmap == null || cachedBitmap.isRecycled()) {

                    if (cachedBitmap != null) {
                        cachedBitmap.recycle();
                        cachedBitmap = null;
                    }

                    // Room for the drop shadow on every side: for example radius 10 and delta 5
                    // add 15 px per edge.
                    float shadowRadius = StickerDrawable.shadowRadius;
                    float shadowDelta = StickerDrawable.shadowDelta;
                    final int addDelta = (int) (shadowRadius + shadowDelta);
                    tempRect2.set(rect);
                    tempMatrix2.reset();
                    // Undoes the view scale so the cache size does not change with zoom.
                    float sx = 1 / scale.x;
                    float sy = 1 / scale.y;
                    tempMatrix2.preScale(sx, sy);
                    tempMatrix2.mapRect(tempRect2);

                    // With equal scales the cache width is rect.width() times the longer display
                    // side: width 0.5 with a 2000 px side gives 1000 px.
                    float sc = Math.max(sx, sy) / ((float) DisplayDimension.longerSide);
                    final int cacheWidth = (int) Math.ceil(tempRect2.width() / sc);
                    final int cacheHeight = (int) Math.ceil(tempRect2.height() / sc);

                    // the frame is not drawn into the cache while the sticker is clipped
                    final FrameDrawable frame = hasClip() ? null : frameDrawable;
                    final int targetWidth;
                    final int targetHeight;
                    // A frame can enlarge the target so its inner area fits: a 500x400 cache with
                    // a 1000x1000 inner frame gives ratios 0.5 and 0.4, and dividing by 0.4 gives
                    // 1250x1000.
                    if (frame != null) {
                        float ratioFrameX = (float) cacheWidth / Math.max(frame.getIntrinsicWidth() - frame.getFramePadding().left - frame.getFramePadding().right, cacheWidth);
                        float ratioFrameY = (float) cacheHeight / Math.max(frame.getIntrinsicHeight() - frame.getFramePadding().top - frame.getFramePadding().bottom, cacheHeight);
                        float minRatio = Math.min(ratioFrameX, ratioFrameY);
                        targetWidth = (int) (cacheWidth / minRatio);
                        targetHeight = (int) (cacheHeight / minRatio);
                    } else {
                        // Without a frame the area is capped at maxSize with the aspect kept:
                        // 2000x1000 against 1,000,000 gives 0.5, and its square root 0.707 gives
                        // 1414x707.
                        float targetSize = Math.min(1, (float) maxSize / (cacheWidth * cacheHeight));
                        targetWidth = (int) (cacheWidth * Math.sqrt(targetSize));
                        targetHeight = (int) (cacheHeight * Math.sqrt(targetSize));
                    }

                    // Padding is the frame padding, if any, plus addDelta: 20 and 15 give 35 per
                    // side.
                    padding.set(0, 0, 0, 0);
                    if (frame != null)
                        padding.set(frame.getFramePadding());
                    padding.set(padding.left + addDelta, padding.top + addDelta, padding.right + addDelta, padding.bottom + addDelta);

                    cachedBitmap = Bitmap.createBitmap(targetWidth + (int) (padding.left + padding.right), targetHeight + (int) (padding.top + padding.bottom), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(cachedBitmap);

                    Rect rSrc = null;
                    if (getCropFractions() != null) {
                        // getCropFractions() gives fractions of the source bitmap. For example,
                        // left 0.25 on an 800 px wide bitmap starts the source at x = 200. Null
                        // draws the whole bitmap.
                        srcRect.set((int) (bitmap.getWidth() * getCropFractions().left),
                                (int) (bitmap.getHeight() * getCropFractions().top),
                                (int) (bitmap.getWidth() * getCropFractions().right),
                                (int) (bitmap.getHeight() * getCropFractions().bottom));
                        rSrc = srcRect;
                    }

                    tempRect2.set((int) padding.left,
                            (int) padding.top,
                            cachedBitmap.getWidth() - (int) padding.right,
                            cachedBitmap.getHeight() - (int) padding.bottom);

                    // Odd destination sizes are widened by 1 px to an even number, for example
                    // 1413 becomes 1414.
                    if (tempRect2.width() % 2 == 1) {
                        tempRect2.right += 1;
                    }
                    if (tempRect2.height() % 2 == 1) {
                        tempRect2.bottom += 1;
                    }
                    c.drawBitmap(bitmap, rSrc, tempRect2, bitmapPaint);
                    // Only frames with no matrix or an identity matrix are baked into the cache;
                    // the others are drawn live after the image.
                    if (frame != null) {
                        if (frame.matrix == null || frame.matrix.isIdentity())
                            frame.drawInRect(c, tempRect2);
                    }

                    // Which shadow setting applies depends on whether this is a
                    // CroppedImageStickerDrawable.
                    if (this instanceof CroppedImageStickerDrawable ?
                            croppedImageDrawShadow :
                            imageDrawShadow) {
                        int shadowColor = StickerDrawable.shadowColor;
                        Bitmap tmpBitmap = Bitmap.createBitmap(cachedBitmap.getWidth(), cachedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        c = new Canvas(tmpBitmap);
                        // draw shadow

                        double angle = Math.toRadians(getRotation());
                        shadowPaint2.setShadowLayer(shadowRadius,
                                (float) (Math.cos(angle) * shadowDelta + Math.sin(angle) * shadowDelta),
                                (float) (-Math.sin(angle) * shadowDelta + Math.cos(angle) * shadowDelta), shadowColor);
                        // The alpha-only silhouette casts the shadow, then the image is drawn over
                        // it and the old cache is replaced.
                        Bitmap tmp = cachedBitmap.extractAlpha();
                        c.drawBitmap(tmp, 0, 0, shadowPaint2);
                        tmp.recycle();

                        c.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
                        cachedBitmap.recycle();
                        cachedBitmap = tmpBitmap;
                    }
                    new StringBuilder("recreate IS Shadow: cache=").append(cachedBitmap.getWidth()).append("x").append(cachedBitmap.getHeight())
                            .append("; mRectangle=").append(rect.width()).append(", ").append(rect.height()).append(", scale=")
                            .append(sc).append(", reusedRectF=").append(tempRect2.width()).append(", ").append(tempRect2.height());
                    dirtyFlags = 0;
                }

                // Only the image area inside the padding maps onto rect, so shadow and frame
                // padding extend beyond the sticker bounds.
                tempRect2.set(padding.left, padding.top, cachedBitmap.getWidth() - padding.right, cachedBitmap.getHeight() - padding.bottom);
                matrix2.setRectToRect(tempRect2, rect, Matrix.ScaleToFit.FILL);
                canvas.save();

                // The camera tilt is applied in outer coordinates before matrix2, pivoting on the
                // drawRect centre.
                applyRotation(canvas, 1);

                canvas.concat(matrix2);
                // Sets alpha on the shared paint, so it affects anything drawn with paint after
                // this point.
                paint.setAlpha(getImageAlpha());
                canvas.drawBitmap(cachedBitmap, 0f, 0f, paint);
                // In rotate mode the border outlines the whole cache, padding included.
                if (isShown() && rotateMode) {
                    tempRect2.set(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
                    canvas.drawRect(tempRect2, borderPaint);
                }
                canvas.restore();

                // Centres the perspective icon on rect, shrunk to fit but never enlarged: a rect
                // of 100 unscaled units with a 200 px icon gives a factor of 0.5.
                if (isShown() && rotateMode && perspectiveDrawable != null) {
                    float min = Math.min(1, Math.min(getRect().width() / scale.x / perspectiveDrawable.getIntrinsicWidth(),
                            getRect().height() / scale.y / perspectiveDrawable.getIntrinsicHeight()));
                    canvas.save();
                    canvas.translate(getRect().centerX(), getRect().centerY());
                    canvas.scale(min * scale.x, min * scale.y);
                    srcRect.set(0, 0, perspectiveDrawable.getIntrinsicWidth(), perspectiveDrawable.getIntrinsicHeight());
                    srcRect.offset(-srcRect.width() / 2, -srcRect.height() / 2);
                    perspectiveDrawable.setBounds(srcRect);
                    perspectiveDrawable.draw(canvas);
                    canvas.restore();
                }
            }
        } else {
            return;
        }

        // Frames with a non-identity matrix are drawn here, over the cached image, and only when
        // there is no clip.
        if (frameDrawable != null && !hasClip() &&
                (frameDrawable.matrix != null && !frameDrawable.matrix.isIdentity()) &&
                this.frameDrawable != null && !hasClip()) {
            this.frameDrawable.setRect(getRect());
            this.frameDrawable.setRotation(getRotation());

            final float alpha;
            int layerCount = 0;
            // The frame fades as it tilts: the mapped x of the point is used, so x = 0.1 gives
            // 0.9^8, about 0.43, and an untilted sticker keeps alpha 1.
            if (isRotated() && (this.frameDrawable.matrix != null)) {
                touchPoint[0] = 0;
                this.frameDrawable.matrix.mapPoints(touchPoint);
                alpha = (float) Math.pow(1 - Math.abs(touchPoint[0]), 8);
            } else {
                alpha = 1;
            }

            // The fade value also scales the camera angles, so with 0.43 a 40-degree tilt becomes
            // about 17 degrees.
            applyRotation(canvas, alpha);

            if (this.frameDrawable.matrix != null) {
                layerCount = canvas.save();
                canvas.concat(this.frameDrawable.matrix);
            }

            this.frameDrawable.drawContent(canvas, baseMatrix, extraMatrix, scale);

            if (this.frameDrawable.matrix != null) {
                canvas.restoreToCount(layerCount);
            }
        }
    }

    /**
     * Does nothing when all three angles are multiples of 360; otherwise tilts about the drawRect
     * centre, scaled by factor.
     */
    void applyRotation(Canvas canvas, float factor) {
        if (isRotated()) {
            applyCamera(canvas, drawRect.centerX(), drawRect.centerY(), factor);
        }
    }

    /**
     * The camera is created lazily; its location is moved closer for clipped stickers on API 12
     * and above, and save/restore keeps its state from building up across calls.
     */
    private void applyCamera(Canvas canvas, float centerX, float centerY, float factor) {
        if (isRotated()) {
            if (camera == null) camera = new Camera();

            camera.save();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                camera.setLocation(0, 0, hasClip() ? -0.1f : -0.01f);
            }

            // Angles are normalized so factor scales the shorter way round: 350 becomes -10 before
            // scaling.
            camera.rotateX(normalize(rotateX % 360) * factor);
            camera.rotateY(normalize(rotateY % 360) * factor);
            camera.rotateZ(normalize(rotateZ % 360) * factor);
            camera.getMatrix(cameraMatrix);

            // Pre- and post-translating makes the 3D rotation pivot on the given centre instead of
            // the origin.
            cameraMatrix.preTranslate(-centerX, -centerY);
            cameraMatrix.postTranslate(centerX, centerY);

            canvas.concat(cameraMatrix);
            camera.restore();
        }
    }

    @Override
    protected final void drawFocusBorder(Canvas canvas,
                                         Matrix baseMatrix, Matrix extraMatrix,
                                         boolean drawStroke) {
        // The focus border is hidden in rotate mode, where drawContent draws its own border.
        if (rotateMode) {
            return;
        }
        super.drawFocusBorder(canvas, baseMatrix, extraMatrix, drawStroke);
    }

    /**
     * In rotate mode a drag becomes tilt: it is rotated by minus the sticker rotation and scaled
     * so a drag across the full rect equals 180 degrees. At rotation 0, a 36 px downward drag on a
     * 360 px tall rect gives X -18, and 30 px right on a 300 px wide rect gives Y +18.
     */
    @Override
    public boolean moveBy(float dx, float dy, MotionEvent event, Matrix m) {
        if (rotateMode) {
            double a = -Math.toRadians(getRotation());
            float xx = (float) (dx * Math.sin(a)) + (float) (dy * Math.cos(a));
            float yy = (float) (dy * Math.sin(a)) - (float) (dx * Math.cos(a));

            float kx = -180f / getRect().width();
            float ky = -180f / getRect().height();

            float x = xx * ky;
            float y = yy * kx;

            // A new down time starts a new gesture and resets the accumulated angle and range; a
            // null event is treated as a continuation.
            if (event != null && downTime != event.getDownTime()) {
                downTime = event.getDownTime();
                dragStartX = x;
                dragStartY = y;
                dragRange.setEmpty();
            } else {
                // keep the accumulated drag within 180 degrees of the range seen in this gesture
                x -= Math.min(dragStartX + x + 180f - dragRange.right, Math.max(dragStartX + x - 180f - dragRange.left, 0));
                y -= Math.min(dragStartY + y + 180f - dragRange.bottom, Math.max(dragStartY + y - 180f - dragRange.top, 0));
                // For example, with range 0..0 and start 170, a step of 20 is cut to 10, so the
                // total stops at 180.
                dragStartX += x;
                dragStartY += y;
            }
            dragRange.union(dragStartX, dragStartY);

            // Steps are added to the current angles, and the setters wrap the sums.
            setRotation(rotateX + x, rotateY + y, rotateZ + 0);
            return true;
        }
        return super.moveBy(dx, dy, event, m);
    }

    /**
     * Tilts within 25 degrees of 90 or 270 on X or Y are animated out to the zone edge over 500
     * ms, and an axis outside a zone keeps its value: X 80 with Y 10 animates X to 65 only. When
     * neither axis snaps, the base class decides.
     */
    @Override
    public final ValueAnimator animateSnapRotation() {
        final float mX = rotateX % 360;
        final float mY = rotateY % 360;

        float sX = snapAngle(mX);
        float sY = snapAngle(mY);

        if (sX != 0f || sY != 0f) {
            sX = sX == 0 ? mX : sX;
            sY = sY == 0 ? mY : sY;

            final float finalX = sX;
            final float finalY = sY;

            ValueAnimator ar = ValueAnimator.ofPropertyValuesHolder(
                    PropertyValuesHolder.ofFloat("x", mX, sX),
                    PropertyValuesHolder.ofFloat("y", mY, sY)
            );

            ar.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setRotationX((Float) animator.getAnimatedValue("x"));
                    setRotationY((Float) animator.getAnimatedValue("y"));
                }
            });
            // Cancel jumps to the snap targets.
            ar.addListener(new SimpleAnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    setRotationX(finalX);
                    setRotationY(finalY);
                }
            });

            ar.setInterpolator(INTERPOLATOR);
            ar.setDuration(500);
            return ar;
        }
        return super.animateSnapRotation();
    }

    // moves an angle close to edge-on (90 or 270 degrees) out to the nearest border of that zone; 0 if outside
    private static float snapAngle(float a) {
        // Zone bounds are exclusive: 100 gives 115, 90 gives 115, 80 gives 65, and exactly 65
        // gives 0.
        float delta = 25f;
        if (a > 90 - delta && a < 90 + delta) {
            return a < 90 ? 90 - delta : 90 + delta;
        }
        if (a > 270 - delta && a < 270 + delta) {
            return a < 270 ? 270 - delta : 270 + delta;
        }
        return 0;
    }

    @Override
    public StickerKind getKind() {
        return KIND;
    }

    /**
     * Writes the same keys the Bundle constructor reads; "frame" is stored only when a frame is
     * set, and imageAlpha is stored raw, including -1.
     */
    @Override
    public Bundle saveState() {
        Bundle state = super.saveState();
        state.putParcelable("image_uri", imageUri);
        state.putInt("image_alpha", imageAlpha);
        state.putFloat("camera_rotate_x", rotateX);
        state.putFloat("camera_rotate_y", rotateY);
        state.putFloat("camera_rotate_z", rotateZ);
        if (frameDrawable != null) {
            state.putParcelable("frame", frameDrawable.getFrame());
        }
        return state;
    }

    /**
     * True when any axis is not a multiple of 360; applyRotation and applyCamera skip the camera
     * otherwise.
     */
    private boolean isRotated() {
        return rotateX % 360 != 0 || rotateY % 360 != 0 ||
                rotateZ % 360 != 0;
    }
}
