package com.norvenia.stickers.controls;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.norvenia.stickers.R;
import com.norvenia.stickers.frames.CollageFrame;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Clip;
import com.norvenia.stickers.models.ClipParams;
import com.norvenia.stickers.models.StickerState;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.IBCScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.OneTouchScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.ScaleAndRotateGestureDetector;
import com.norvenia.stickers.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;
import androidx.core.view.GestureDetectorCompat;
import java.util.HashSet;
import android.widget.Scroller;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.R.drawable;

/**
 * Displays an image with stickers on top of it and handles zoom and sticker gestures.
 */
public class StickersImageView extends View implements
        ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener {

    /**
     * Log tag used when a restored sticker bundle is skipped and when setFocusedSticker is given a
     * sticker that is not in the set.
     */
    public static final String tag = "StickersImageView";

    /**
     * The unit square that every image is mapped into; here it is only read, as a source or
     * destination rectangle, and every mapping in the view depends on it staying unmodified.
     */
    public static final RectF UNIT_RECT = new RectF(0f, 0f, 1f, 1f);

    /**
     * Computed once per process in initView: true before Nougat, or when the app targets an SDK
     * below N. In that case drawable visibility follows setVisibility, attach and detach instead
     * of onVisibilityAggregated.
     */
    private static boolean useViewVisibility;
    /**
     * Guards the one-time computation of useViewVisibility; both fields are static, so the first
     * view constructed decides for all later ones.
     */
    private static boolean initialized;

    /**
     * Two-finger scale and rotate detector; while its isInProgress flag is set, onTouchEvent keeps
     * events away from the long-press detector and the scroll detector.
     */
    ScaleAndRotateGestureDetector scaleRotateDetector;
    /**
     * Single-finger scale and rotate detector driven from the focused sticker's bottom-right
     * handle; onTouchEvent anchors it at the sticker centre, and updateZoomMatrix refreshes its
     * touchRadius.
     */
    private OneTouchScaleAndRotateGestureDetector oneTouchDetector;
    private GestureDetector tapGestureDetector;
    private GestureDetector scrollGestureDetector;
    private StickersImageView.OnLongClickGestureDetector longClickDetector;
    private StickersImageView.OnLongClickGestureListener longClickListener;
    /**
     * Running fling runnable, or null when there is none; stopFling cancels it on every down
     * event.
     */
    StickersImageView.Fling fling;
    View.OnTouchListener touchListener;
    /**
     * One third of the platform touch slop, in view pixels; a move must get this far from
     * downPoint before a sticker drag or a background pan begins.
     */
    private int touchSlop;

    Context context;

    protected Uri imageUri;
    /**
     * Image size used for layout: the drawable's bounds when they are non-empty, otherwise its
     * intrinsic size, and -1 for both when there is no drawable.
     */
    protected int imageWidth = -1;
    protected int imageHeight = -1;
    private boolean drawBackground = true;
    /**
     * Stays false until the first onSizeChanged; updateImageLayout returns early while it is
     * false.
     */
    private boolean sized = false;
    /**
     * When true, stickers are clipped to visibleRect while drawing; a collage frame forces the
     * same clip.
     */
    private boolean clipToBounds = true;

    /**
     * When true, a new image is revealed over the old one and a changed collage frame cross-fades.
     */
    private boolean animateChanging = true;
    /**
     * The old drawable plus the base and display matrices it was drawn with, kept by
     * setImageDrawable for the reveal and cleared when imageChangeAnimator ends.
     */
    Drawable previousDrawable;
    Matrix previousBaseMatrix;
    Matrix previousZoomMatrix;

    private Drawable imageDrawable;
    boolean stickersInteractive = true;
    public boolean zoomEnabled = true;
    private boolean cellEditable = true;

    /**
     * Rotation of the image
     */
    private float imageRotation;
    /**
     * Value passed to an Adjustable image drawable; Float.MIN_VALUE marks that none was set, and
     * setImageDrawable then leaves a new drawable's own value alone.
     */
    private float imageAdjust = Float.MIN_VALUE;

    /**
     * Min and max zoom levels
     */
    private float minScale = 1f;
    /**
     * Limits on zoomMatrix's scale; both setters reject values below 1 and keep minScale no
     * greater than maxScale.
     */
    private float maxScale = 4f;

    /**
     * Will be used as a buffer to get matrix values.
     */
    private float[] valuesBuffer = new float[9];

    /**
     * Stickers in the set's own ordering. Drawing and saving walk them with descendingIterator,
     * and hit testing walks them in ascending order. setFocusedSticker removes the focused sticker
     * and adds it back.
     */
    public final TreeSet<StickerDrawable> stickers = new TreeSet<>();
    /**
     * An ALPHA_8 bitmap the size of the canvas, reused from frame to frame for sticker shadows on
     * hardware canvases and recreated when the canvas size changes.
     */
    private Bitmap cacheBitmap;
    private Paint shadowPaint;

    /**
     * Maps image pixel coordinates, the drawable's bounds, onto UNIT_RECT.
     */
    final Matrix baseMatrix = new Matrix();

    /**
     * View size divided by the displayed image size
     */
    private final PointF contentScale = new PointF();

    /**
     * Inner view size in pixels, without padding; startFling compares the displayed image size
     * against it.
     */
    final Point viewSize = new Point();

    /**
     * Half the inner size divided by the full size on each axis, which is 0.5 without padding;
     * updateZoomMatrix centres the allowed range for the zoomed image's centre on it.
     */
    private final PointF centerOffset = new PointF();

    /**
     * Maps UNIT_RECT onto the image rect as fitted and centred within the padded view, or onto the
     * whole padded rect when there is no image.
     */
    final Matrix fitMatrix = new Matrix();

    /**
     * User zoom and pan, applied in unit image coordinates before fitMatrix; the identity matrix
     * means no zoom and no pan.
     */
    final Matrix zoomMatrix = new Matrix();

    /**
     * <code>combinedMatrix = fitMatrix * zoomMatrix;</code>
     */
    final Matrix combinedMatrix = new Matrix();

    /**
     * Inverse of the current display matrix
     */
    Matrix inverseMatrix = new Matrix();

    /**
     * Display matrix with the clip outer margin applied, built lazily by getDisplayMatrix(true);
     * identity means it must be rebuilt, and inverseClipMatrix follows the same rule.
     */
    private final Matrix clipMatrix = new Matrix();
    private Matrix inverseClipMatrix = new Matrix();
    /**
     * Scratch objects shared by toImageCoords, findOverlappingSticker, getDisplayMatrix and
     * onDraw; a value held in them is valid only until the next of these calls.
     */
    private Matrix tempMatrix = new Matrix();
    private RectF tempRect = new RectF();

    /**
     * The unit image rect mapped to view coordinates
     */
    final RectF visibleRect = new RectF();

    /**
     * The sticker that has focus; within this class only setFocusedSticker and clearFocus assign
     * it.
     */
    StickerDrawable focusedSticker;
    StickersImageView.OnStickerStateChangeListener stickerStateListener;
    /**
     * Set once a background pan passes touch slop, or while a two-finger gesture runs without a
     * focused sticker; while it is true, a release over an unfocused sticker does not focus it.
     * Every down clears it.
     */
    boolean dragging = false;

    /**
     * Where the current gesture started, in view pixels; (-1, -1) means no touch is in progress,
     * which onDraw reads to lock the stickers.
     */
    final PointF downPoint = new PointF(-1, -1);

    /**
     * Defines last touch X, Y coordinate.
     */
    final PointF currentPoint = new PointF(-1, -1);

    /**
     * Gaps between the padded view rect and the fitted image, sent to paddingChangeListener after
     * each layout.
     */
    private final RectF imagePadding = new RectF();

    /**
     * Stays true until a second pointer appears or a pan begins, and resetTouchState sets it back;
     * the clip jump in dragSticker, clip snapping at release and the pending long click all need
     * it.
     */
    private boolean singleTouch = true;

    /**
     * Set on down when the focused sticker's bottom-right handle is hit; the one-touch detector
     * then scales around the sticker centre.
     */
    private boolean scaleHandlePressed = false;

    /**
     * Set on down when the top-left handle is hit; while it or layerPressed is set, the whole
     * gesture bypasses the detectors and acts only at release.
     */
    private boolean deletePressed = false;

    /**
     * Top-right handle press; it is only set when more than one sticker exists.
     */
    private boolean layerPressed = false;

    /**
     * Enables the corner handles; canShowActiveCorners also turns them off for cropped image
     * stickers.
     */
    private boolean activeCornerEnabled = false;

    /**
     * Down time of a gesture whose release must not change focus; the release handler skips focus
     * changes when it equals the event's down time.
     */
    long lastUpDownTime = 0;

    /**
     * When set, the next release skips tap handling; every release clears it.
     */
    boolean skipNextTap = false;
    private boolean highlightTopSticker = false;

    private Drawable bgSelector;
    private Rect bgSelectorRect = new Rect();
    private Rect bgSelectorPadding = new Rect();
    private RectF bgSelectorRectF = new RectF();

    /**
     * Ratio passed to the collage frame; it is saved and restored with the rest of the state.
     */
    private float frameAdjustment = Float.MIN_VALUE;

    /**
     * The last animator started through startAnimator; cancelAnimator and finishAnimator act only
     * on it, so the animator created by animateZoomTo is never tracked.
     */
    private ValueAnimator currentAnimator;
    private StickersImageView.OnZoomChangeListener zoomChangeListener;

    private String frameName;
    private CollageFrame collageFrame;
    CollageFrame previousCollageFrame;

    public IAsyncImageLoader imageLoader;
    public StickersImageView.OnImagePaddingChangeListener paddingChangeListener;

    /**
     * Callback set on the animated sticker drawable so several views can share it; it holds this
     * view and any callback the drawable already had.
     */
    private VisibilityMultiCallback visibilityCallback;
    private Drawable animatedStickerDrawable;

    /**
     * Cells that a cropped image sticker can be dropped into; the list is stored as given, not
     * copied.
     */
    private ArrayList<Clip> clips;
    /**
     * Runnable built on a down over an unfocused sticker; the first move more than 50 ms into the
     * same gesture runs it once, then it is cleared.
     */
    private Runnable pendingLongClick;
    /**
     * Down time of the last event consumed by clip-cell editing.
     */
    long lastEditDownTime;
    /**
     * The focused sticker's rect saved before a long press moved it; empty when nothing is to
     * be restored.
     */
    final RectF savedRect = new RectF();

    /**
     * Added by startAnimator to every tracked animator, so each animation frame redraws the view.
     */
    private ValueAnimator.AnimatorUpdateListener animatorUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            StickersImageView.this.invalidate();
        }
    };

    /**
     * Drives the collage frame cross-fade rather than any zoom: drawCollageFrame reads its value
     * from 0 to 1, and previousCollageFrame is dropped when it ends.
     */
    private final ValueAnimator zoomAnimator = ValueAnimator.ofFloat(0f, 1f);

    {
        // setCollageFrame overwrites this duration before each start.
        zoomAnimator.setDuration(300);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the fade has finished, the old frame is no longer drawn.
                previousCollageFrame = null;
            }
        });
    }

    private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    private final Path clipPath = new Path();
    /**
     * Progress from 0 to 1 of the circular reveal of a new image over previousDrawable in onDraw.
     */
    private final ValueAnimator imageChangeAnimator = ValueAnimator.ofFloat(0f, 1f);

    {
        imageChangeAnimator.setDuration(300);
        imageChangeAnimator.setInterpolator(decelerateInterpolator);
        imageChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
        imageChangeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Dropping the previous image and its matrices ends the reveal; onDraw checks both
                // isStarted and previousDrawable before drawing the old image.
                previousDrawable = null;
                previousZoomMatrix = null;
                previousBaseMatrix = null;
            }
        });
    }

    /**
     * Holds a copy of the last params passed to setClipParams; the object itself is only ever
     * updated in place.
     */
    private ClipParams clipParams = new ClipParams();
    private RectF tmpVectorRect = new RectF();
    /**
     * True only when the clip list is non-empty and every clip in it is non-null and editable;
     * setClips computes it.
     */
    private boolean hasEditableClips = false;
    private boolean editCellsSupported = true;
    /**
     * Edge handles for the clip cells. drawClipControls rebuilds their list and leaves it covering
     * all clips after each draw, so the down handler in onTouchEvent can hit-test every edge.
     */
    private StickersImageView.EditClipControls editClipControls = new StickersImageView.EditClipControls(getResources());
    private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private ArrayList<Clip> tmpClipList = new ArrayList<>();
    /**
     * Down time of the gesture in which dragSticker has already moved the sticker to the finger,
     * which limits that jump to once per gesture.
     */
    private long clipTouchDownTime = 0;
    /**
     * The focused sticker's rect at the moment a pending long click was armed, or empty when no
     * sticker was focused; it is emptied after the runnable runs.
     */
    RectF stickerRectSnapshot = new RectF();
    private long longClickDownTime = 0;
    /**
     * Cells being resized by the current edit gesture; they are filled on down, moved on each
     * move, and snapped and cleared on release or cancel.
     */
    ArrayList<StickersImageView.EditCell> editCells = new ArrayList<>();
    /**
     * Handle centre minus the down point, in unit image coordinates; it is added to each move so
     * the edge keeps its offset from the finger instead of jumping to it.
     */
    PointF editOffset = new PointF();
    /**
     * The cell whose edge square contains the touched handle; drawClipControls draws the handles
     * at that edge as pressed.
     */
    StickersImageView.EditCell activeEditCell = null;

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the superclass state under "parent" so onRestoreInstanceState can hand it back
        // before this view's own keys are restored.
        final Bundle bundle = new Bundle();
        bundle.putParcelable("parent", super.onSaveInstanceState());
        saveStateToBundle(bundle);
        return bundle;
    }

    public final void saveStateToBundle(Bundle bundle) {
        if (currentAnimator == null && focusedSticker != null) {
            // make rollback
            ValueAnimator animator = focusedSticker.animateSnapRotation();
            if (animator != null) {
                this.startAnimator(animator);
            }
        }

        // Any tracked animator is cancelled and dropped before values are read, so none of its
        // update listeners changes a sticker while it is being saved.
        cancelAnimator();

        // Stored through the static helper, which other code can also use to build a bundle that
        // restoreState understands.
        putImageUri(bundle, imageUri);

        // Clips are cloned, so later edits to the live cells do not reach the saved list.
        if (clips != null && !clips.isEmpty()) {
            ArrayList<Clip> localClips = new ArrayList<>(clips.size());
            for (Clip clip : clips) {
                localClips.add(clip.clone());
            }
            bundle.putParcelableArrayList("clips", localClips);
        }

        // A copy of clipParams is saved, so later changes to the live params do not reach the
        // bundle.
        bundle.putParcelable("clip_params", new ClipParams(clipParams));

        bundle.putFloat("image_adjust", imageAdjust);
        bundle.putFloat("collage_frame_adjust", frameAdjustment);
        if (frameName != null) {
            bundle.putString("collage_frame", frameName);
        }

        // Stickers are saved in descending set order, and restoreStickers adds them back in the
        // order of the list.
        final int size = stickers.size();
        if (size > 0) {
            if (focusedSticker != null && StickerState.Transformed.equals(focusedSticker.state)) {
                // rollback
                focusedSticker.setStickerState(StickerState.Focused);
            }

            final ArrayList<Bundle> stickersBundlesArray = new ArrayList<>(size);
            Iterator<StickerDrawable> iterator = stickers.descendingIterator();
            while (iterator.hasNext()) {
                StickerDrawable sticker = iterator.next();
                // With clips present, a sticker dragged out of its cell is put back into its
                // previous clip before it is saved, so the bundle holds it in that clip; this
                // changes the live sticker as well.
                if (hasClips() && !sticker.hasClip() && sticker.previousClip != null) {
                    sticker.applyClip(sticker.previousClip);
                }

                stickersBundlesArray.add(sticker.saveState());
            }

            bundle.putParcelableArrayList("stickers", stickersBundlesArray);
        }
    }

    public static Bundle putImageUri(Bundle bundle, Uri uri) {
        bundle.putParcelable("image_uri", uri);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any other state type, null included, goes straight to the superclass.
        if (state == null || !(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("parent"));

        restoreState(bundle);
    }

    /**
     * The value is stored even when the current drawable is not Adjustable, so setImageDrawable
     * can apply it to the next drawable.
     */
    public void setImageAdjustment(float adjust) {
        imageAdjust = adjust;
        if (imageDrawable instanceof Adjustable) {
            ((Adjustable) imageDrawable).setValue(imageAdjust);
        }
    }

    public void setFrameAdjustment(float frameAdjustment) {
        this.frameAdjustment = frameAdjustment;
        applyFrameAdjustment();
    }

    /**
     * Runs after every frame change and every adjustment change, so a newly created frame gets the
     * current ratio.
     */
    private void applyFrameAdjustment() {
        if (collageFrame != null) {
            collageFrame.setRatio(frameAdjustment);
        }
    }

    /**
     * Restores the image URI, then clips, clip params and frame, then both adjustments, and
     * stickers last; stickers replace the current ones only when the "stickers" key exists.
     */
    public final void restoreState(Bundle bundle) {
        final Parcelable uri = bundle.getParcelable("image_uri");
        if (uri != null) {
            setImageUri((Uri) uri);
        }

        if (bundle.containsKey("clips")) {
            setClips(bundle.getParcelableArrayList("clips"));
        }

        if (bundle.containsKey("clip_params")) {
            setClipParams((ClipParams) bundle.getParcelable("clip_params"));
        }

        if (bundle.containsKey("collage_frame")) {
            setFrame(bundle.getString("collage_frame"));
        }

        // getFloat returns 0 for a missing key, which replaces the Float.MIN_VALUE marker with 0.
        setImageAdjustment(bundle.getFloat("image_adjust"));

        setFrameAdjustment(bundle.getFloat("collage_frame_adjust"));

        final ArrayList<Bundle> stickersBundlesArray = bundle.getParcelableArrayList("stickers");
        if (stickersBundlesArray != null) {
            clearStickers();
            restoreStickers(stickersBundlesArray);
        }
    }

    public StickersImageView(Context context) {
        super(context);
        initView(context);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StickersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    @TargetApi(11)
    private void initView(Context context) {
        // Forces software rendering on API 11 to 17, where hardware-accelerated canvases do not
        // support clipPath, which onDraw uses for the circular image reveal.
        if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        this.context = context;
        setWillNotCacheDrawing(false);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 3;
        scaleRotateDetector = new ScaleAndRotateGestureDetector(context, this);
        oneTouchDetector = new OneTouchScaleAndRotateGestureDetector(context, this);
        longClickListener = new StickersImageView.OnLongClickGestureListener(this);
        longClickDetector = new StickersImageView.OnLongClickGestureDetector(context, longClickListener);
        // Tap and scroll use separate detectors; onTouchEvent gives each event to both, but to the
        // scroll detector only while no two-finger gesture runs.
        tapGestureDetector = new GestureDetector(context, new StickersImageView$2(this));
        scrollGestureDetector = new GestureDetector(context, new StickersImageView$3(this));

        if (!initialized) {
            useViewVisibility = !Utils.isNougatPlus() || this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N;
            initialized = true;
        }
    }

    private void applyFrame() {
        String frame = frameName;
        // Creates a frame only when a name and a loader both exist and the current frame has a
        // different id, so repeated calls with the same name keep the existing frame object.
        if (frame != null && imageLoader != null && (collageFrame == null || !collageFrame.frameId.equals(frame))) {
            setCollageFrame(new CollageFrame(getContext(), frame, imageLoader));
        }
    }

    /**
     * Without a loader only the name is stored; setImageLoader calls applyFrame again later.
     */
    public void setFrame(String frameName) {
        this.frameName = frameName;
        if (this.frameName == null) {
            setCollageFrame(null);
        } else if (imageLoader != null) {
            applyFrame();
        }
    }

    public String getFrame() {
        return frameName;
    }

    public CollageFrame getCollageFrame() {
        return collageFrame;
    }

    private void setCollageFrame(CollageFrame frame) {
        // The old frame is kept as previousCollageFrame even when animation is off;
        // drawCollageFrame draws it only while zoomAnimator is started.
        previousCollageFrame = collageFrame;
        collageFrame = frame;
        applyFrameAdjustment();
        // cross-fade from the previous frame
        if (previousCollageFrame != null && animateChanging) {
            // Removing the frame fades over 300 ms; any other switch fades over 600 ms.
            boolean short_animation = collageFrame == null;
            zoomAnimator.setDuration(short_animation ? 300 : 600);
            zoomAnimator.start();
        }
    }

    private void drawCollageFrame(Canvas canvas) {
        // There is nothing to draw when there is no frame and no fade is running.
        if (collageFrame == null && (previousCollageFrame == null || !zoomAnimator.isStarted())) {
            return;
        }

        if (zoomAnimator.isStarted() && previousCollageFrame != null) {
            // Example: at a value of 0.25 the old frame gets alpha (int)(0.75 * 255) = 191 and the
            // new frame (int)(0.25 * 255) = 63.
            float value = (Float) zoomAnimator.getAnimatedValue();
            previousCollageFrame.setAlpha((int) ((1 - value) * 0xFF));
            previousCollageFrame.draw(canvas, visibleRect);
            if (collageFrame != null) {
                collageFrame.setAlpha((int) (value * 0xFF));
            }
        }

        if (collageFrame != null) {
            collageFrame.draw(canvas, visibleRect);
        }
    }

    public void setHighlightTopSticker(boolean highlightTopSticker) {
        this.highlightTopSticker = highlightTopSticker;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener touchListener) {
        super.setOnTouchListener(touchListener);
        this.touchListener = touchListener;
    }

    @Override
    public void setOnLongClickListener(View.OnLongClickListener l) {
        // The listener goes to the long-press gesture listener instead of to View, so long presses
        // are detected by OnLongClickGestureDetector inside onTouchEvent and the superclass never
        // receives this listener.
        longClickListener.longClickListener = l;
    }

    @Override
    @TargetApi(11)
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = this.imageDrawable;
        int w;
        int h;
        boolean resizeWidth;
        boolean resizeHeight;
        // Without a drawable the desired content size is 0 and no aspect adjustment happens; with
        // one, any side whose mode is not EXACTLY may shrink so the measured size keeps the
        // image's aspect ratio.
        if (drawable == null) {
            w = 0;
            h = 0;
            resizeWidth = false;
            resizeHeight = false;
        } else {
            // Both sizes are at least 1, so desiredAspect below stays finite even before the image
            // size is known.
            w = Math.max(imageWidth, 1);
            h = Math.max(imageHeight, 1);
            resizeWidth = View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY;
            resizeHeight = View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.EXACTLY;
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        int widthSize;
        int heightSize;
        if (!resizeWidth && !resizeHeight) {
            int width = Math.max(w + pleft + pright, getSuggestedMinimumWidth());
            int height = Math.max(h + ptop + pbottom, getSuggestedMinimumHeight());
            if (Build.VERSION.SDK_INT < 11) {
                widthSize = resolveSize(width, widthMeasureSpec);
                heightSize = resolveSize(height, heightMeasureSpec);
            } else {
                widthSize = resolveSizeAndState(width, widthMeasureSpec, 0);
                heightSize = resolveSizeAndState(height, heightMeasureSpec, 0);
            }
        } else {
            // Example with no padding: a 400x200 image under AT_MOST 300 wide and AT_MOST 1000
            // high resolves to 300x200. The wanted aspect of 2 differs from the actual 1.5, and
            // widening to 400 would exceed 300, so the height becomes 300 / 2 = 150, giving
            // 300x150.
            widthSize = resolveAdjustedSize(w + pleft + pright, widthMeasureSpec);
            heightSize = resolveAdjustedSize(h + ptop + pbottom, heightMeasureSpec);

            float desiredAspect = (float) w / h;
            if (desiredAspect != 0f) {
                float actualHeight = heightSize - ptop - pbottom;
                if (Math.abs((widthSize - pleft - pright) / actualHeight - desiredAspect) > 1e-07) {
                    boolean done = true;
                    int newWidth;
                    // Width is adjusted first, and only if the new width fits within the resolved
                    // width; height is adjusted only when that fails.
                    if (resizeWidth && (newWidth = (int) (actualHeight * desiredAspect) + pleft + pright) <= widthSize) {
                        widthSize = newWidth;
                    } else {
                        done = false;
                    }

                    if (!done && resizeHeight) {
                        int newHeight = (int) ((widthSize - pleft - pright) / desiredAspect) + ptop + pbottom;
                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * AT_MOST caps the desired size, EXACTLY returns the spec size, and UNSPECIFIED returns the
     * desired size unchanged.
     */
    private static int resolveAdjustedSize(int desiredSize, int measureSpec) {
        int specMode = View.MeasureSpec.getMode(measureSpec);
        if (specMode != View.MeasureSpec.AT_MOST) {
            if (specMode != View.MeasureSpec.EXACTLY) {
                return desiredSize;
            }
            return View.MeasureSpec.getSize(measureSpec);
        }
        return Math.min(desiredSize, View.MeasureSpec.getSize(measureSpec));
    }

    private void updateImageLayout() {
        // The layout requires the view size
        if (!sized) {
            return;
        }

        // Reset transformations
        fitMatrix.reset();

        // Runs from onSizeChanged, setImageDrawable and setImageRotationDegree. It rebuilds
        // baseMatrix, fitMatrix, imagePadding and contentScale, and then refreshZoom rebuilds the
        // combined matrices from them.
        int w = getWidth();
        int h = getHeight();

        RectF viewRect
                = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        int viewWidth = (int) viewRect.width();
        int viewHeight = (int) viewRect.height();
        // With no inner area, fitMatrix stays reset and refreshZoom is skipped, so combinedMatrix
        // keeps its previous value.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return;
        }

        viewSize.set((int) viewRect.width(), (int) viewRect.height());
        // Without padding this is (0.5, 0.5), the centre of the unit square.
        centerOffset.set(viewWidth * 0.5f / w, viewHeight * 0.5f / h);

        if (imageDrawable == null) {
            contentScale.set(1f, 1f);
            // Setup matrices
            fitMatrix.setRectToRect(UNIT_RECT, viewRect, Matrix.ScaleToFit.FILL);
        } else {
            int intrinsicWidth = imageWidth;
            int intrinsicHeight = imageHeight;
            // When the image size is unknown, the inner view size is used instead, so the image
            // fills the inner area.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                intrinsicWidth = viewWidth;
                intrinsicHeight = viewHeight;
            }

            imageDrawable.setBounds(0, 0, intrinsicWidth, intrinsicHeight);

            RectF contentRect = new RectF(0, 0, intrinsicWidth, intrinsicHeight);

            baseMatrix.setRectToRect(contentRect, UNIT_RECT, Matrix.ScaleToFit.FILL);
            // This mapping is used once, to find where the fitted image lands; fitMatrix is then
            // set again below to map the unit square onto that rect.
            fitMatrix.setRectToRect(contentRect, viewRect, Matrix.ScaleToFit.CENTER);
            fitMatrix.mapRect(contentRect);

            imagePadding.set(contentRect.left, contentRect.top,
                    viewRect.width() - contentRect.right, viewRect.height() - contentRect.bottom);

            if (paddingChangeListener != null) {
                paddingChangeListener.onPaddingChanged(this, imagePadding);
            }

            // Example: a 1000x500 inner area with a 400x400 image fits it as 500x500, which gives
            // imagePadding (250, 0, 250, 0) and contentScale (2, 1).
            contentScale.set(viewRect.width() / contentRect.width(), viewRect.height() / contentRect.height());

            fitMatrix.setRectToRect(UNIT_RECT, contentRect, Matrix.ScaleToFit.FILL);
        }

        // Re-scale according to current values
        refreshZoom();

        final Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        while (iterator.hasNext()) {
            // Integer.MAX_VALUE sets every non-sign bit, so each sticker sees all of its dirty
            // bits set after the layout change.
            iterator.next().dirtyFlags = Integer.MAX_VALUE;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first size change is what allows updateImageLayout to run.
        sized = true;
        updateImageLayout();
    }

    public void setClipImageBounds(boolean clipToBounds) {
        this.clipToBounds = clipToBounds;
    }

    /**
     * Returns display matrix (for drawing). Takes into account possible custom outer frame.
     */
    public final Matrix getDisplayMatrix(boolean custom) {
        // custom selects the matrix for clipped stickers, which is combinedMatrix followed by the
        // outer-margin shrink; updateZoomMatrix and setClipParams reset it, so it is recomputed on
        // its next use.
        if (!custom) {
            return combinedMatrix;
        } else {
            if (clipMatrix.isIdentity()) {
                clipMatrix.set(combinedMatrix);
                applyOuterMargin(clipParams, visibleRect, clipMatrix, tempMatrix, tempRect);
            }
            return clipMatrix;
        }
    }

    /**
     * Returns inverse of the display matrix.
     */
    private Matrix getInverseMatrix(boolean custom) {
        // Built lazily in the same way as in getDisplayMatrix: after a reset, the custom inverse
        // is computed from the custom display matrix on first use.
        if (!custom) {
            return inverseMatrix;
        } else {
            if (inverseClipMatrix.isIdentity()) {
                getDisplayMatrix(custom).invert(inverseClipMatrix);
            }
            return inverseClipMatrix;
        }
    }

    final void resetClipMatrices() {
        clipMatrix.reset();
        inverseClipMatrix.reset();
    }

    /**
     * Shrinks outMatrix toward the centre of visibleRect. Example: an 800x600 visibleRect with an
     * outer margin of 0.5 gives an inset of 0.5 * 600 * 0.25 = 75 px and a 650x450 target; CENTER
     * then scales by min(650/800, 450/600) = 0.75 around the centre. A margin of zero or less
     * leaves outMatrix unchanged.
     */
    public static void applyOuterMargin(ClipParams clipParams, RectF visibleRect, Matrix outMatrix, Matrix tempMatrix, RectF tempRect) {
        if (clipParams.getOuterMargin() <= 0f) {
            return;
        }

        tempRect.set(visibleRect);
        float margin = clipParams.getOuterMargin() * Math.min(visibleRect.width(), visibleRect.height());
        margin *= 0.25f;
        tempRect.inset(margin, margin);

        tempMatrix.setRectToRect(visibleRect, tempRect, Matrix.ScaleToFit.CENTER);
        outMatrix.postConcat(tempMatrix);
    }

    public void setDrawBackground(boolean drawBackground) {
        // Redraws only on a change; when false, onDraw skips the image but still draws the
        // stickers, the frame and the controls.
        if (drawBackground == this.drawBackground) {
            return;
        }

        this.drawBackground = drawBackground;
        invalidate();
    }

    public final void setupImageView(ImageView view) {
        final Drawable drawable = view.getDrawable();
        // Makes another ImageView show its drawable where this view draws its image, cropped to
        // this image's aspect. It falls back to FIT_CENTER, and resets this view's zoom, when a
        // size is unknown or the two aspect ratios differ by more than 0.1.
        if (imageWidth <= 0 || imageHeight <= 0 || drawable == null) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            resetZoom();
            return;
        }

        int dwidth = drawable.getIntrinsicWidth();
        if (dwidth <= 0) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            resetZoom();
            return;
        }

        int dheight = drawable.getIntrinsicHeight();
        if (dheight <= 0) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            resetZoom();
            return;
        }

        final float originalImageRatio = (float) dwidth / (float) dheight;
        final float currentViewRatio = (float) imageWidth / (float) imageHeight;
        // Example: a 1000x500 drawable (ratio 2.0) against a 900x500 image (ratio 1.8) differs by
        // 0.2 and falls back; against a 960x500 image (ratio 1.92) it differs by 0.08 and takes
        // the matrix path.
        if (Math.abs(originalImageRatio - currentViewRatio) > 0.1) {
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            resetZoom();
            return;
        }

        final Matrix matrix = new Matrix();
        RectF src = new RectF(0, 0, dwidth, dheight);
        // The source rect is resized symmetrically about its centre along one axis, so its aspect
        // equals imageWidth:imageHeight before it is mapped onto the unit square.
        if (originalImageRatio > currentViewRatio) {
            int destHeight = (int) (((float) dwidth) * ((float) imageHeight) / (float) imageWidth);
            src.inset(0, (dheight - destHeight) / 2);
        } else if (originalImageRatio < currentViewRatio) {
            int destWidth = (int) (((float) dheight) * ((float) imageWidth) / (float) imageHeight);
            src.inset((dwidth - destWidth) / 2, 0);
        }

        matrix.setRectToRect(src, UNIT_RECT, Matrix.ScaleToFit.FILL);

        // Appending the display matrix makes the ImageView's drawable follow this view's current
        // fit and zoom, without the outer margin.
        matrix.postConcat(getDisplayMatrix(false));

        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
    }

    public void setAnimateImageChanging(boolean animateChanging) {
        this.animateChanging = animateChanging;
    }

    @Override
    @TargetApi(11)
    public void onDraw(Canvas canvas) {
        // Drawing order: the image with its reveal, sticker shadows, stickers in one or two passes
        // with the collage frame between them, the focus border, the clip controls, and the
        // background selector over everything.
        super.onDraw(canvas);

        if (imageDrawable != null) {
            final int imageSave;
            if (drawBackground) {
                imageSave = canvas.save();

                // During the reveal, the old drawable is drawn with the matrices saved when it was
                // replaced, and the new one only inside a circle that grows from its centre.
                if (imageChangeAnimator.isStarted() && previousDrawable != null) {
                    canvas.concat(previousZoomMatrix);
                    canvas.concat(previousBaseMatrix);
                    previousDrawable.draw(canvas);
                    canvas.restoreToCount(imageSave);
                    canvas.save();
                    canvas.concat(getDisplayMatrix(false));
                    canvas.concat(baseMatrix);
                    clipPath.reset();
                    Rect bounds = imageDrawable.getBounds();
                    // The radius runs from 0 to half the diagonal of the bounds, which reaches the
                    // corners at value 1. Example: 800x600 bounds have centre (400, 300) and
                    // half-diagonal 500, so at value 0.5 the radius is 250.
                    float radius = (float) Math.sqrt(bounds.centerX() * bounds.centerX() + bounds.centerY() * bounds.centerY())
                            * (Float) imageChangeAnimator.getAnimatedValue();
                    clipPath.addCircle(bounds.centerX(), bounds.centerY(), radius, Path.Direction.CW);
                    Utils.clipPath(canvas, clipPath);
                    imageDrawable.draw(canvas);
                } else {
                    canvas.concat(getDisplayMatrix(false));
                    canvas.concat(baseMatrix);
                    imageDrawable.draw(canvas);
                }

                canvas.restoreToCount(imageSave);
            }

            boolean needDrawCollageFrame = true;

            if (!stickers.isEmpty()) {
                int save = canvas.save();
                // Stickers are clipped to the displayed image when clipToBounds is set or a frame
                // is shown.
                if (clipToBounds || collageFrame != null) {
                    canvas.clipRect(visibleRect);
                }

                // The pixel budget per sticker shrinks as stickers are added: size is the shorter
                // canvas side divided by the square root of the count. Example: a 1080x1920 canvas
                // with 4 stickers gives 540, or 291600 pixels, which is later clamped to between
                // 10000 and 1000000.
                int size = (int) (Math.min(canvas.getHeight(), canvas.getWidth()) / Math.pow(stickers.size(), 0.5));
                int maxImagePixels = size * size;
                boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canvas.isHardwareAccelerated();

                // All shadows are drawn before any sticker, so every sticker is painted over every
                // shadow.
                if (clipParams.getOutShadow() != 0f) {
                    final Canvas drawCanvas;
                    // On a hardware canvas the shadows go into an alpha-only bitmap, which is then
                    // drawn once with a black paint, since an ALPHA_8 bitmap is drawn in the
                    // paint's colour; on a software canvas they are drawn directly.
                    if (hardware) {
                        float scale = 1.0f;
                        int width = (int) (canvas.getWidth() / scale);
                        int height = (int) (canvas.getHeight() / scale);
                        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                            if (cacheBitmap.getWidth() == width && cacheBitmap.getHeight() == height) {
                                cacheBitmap.eraseColor(Color.TRANSPARENT);
                            } else {
                                cacheBitmap.recycle();
                                cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                            }
                        } else {
                            cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
                        }
                        drawCanvas = new Canvas(cacheBitmap);
                        drawCanvas.scale(((float) cacheBitmap.getWidth()) / canvas.getWidth(),
                                ((float) cacheBitmap.getHeight()) / canvas.getHeight());
                    } else {
                        drawCanvas = canvas;
                    }

                    Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                    while (iterator.hasNext()) {
                        StickerDrawable sticker = iterator.next();
                        sticker.setClipParams(clipParams);
                        int count = 0;
                        if (sticker.matrix != null) {
                            count = drawCanvas.save();
                            drawCanvas.concat(sticker.matrix);
                        }
                        sticker.drawShadow(drawCanvas, getDisplayMatrix(true), hardware);
                        if (sticker.matrix != null) {
                            drawCanvas.restoreToCount(count);
                        }
                    }
                    if (hardware && cacheBitmap != null && !cacheBitmap.isRecycled()) {
                        if (shadowPaint == null) {
                            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                            shadowPaint.setColor(Color.BLACK);
                        }
                        tempRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
                        canvas.drawBitmap(cacheBitmap, null, tempRect, shadowPaint);
                    }
                }

                // With clips, cropped stickers are drawn first, then the collage frame, then the rest
                Iterator<StickerDrawable> iterator = stickers.descendingIterator();
                // With clips, the loop walks the set twice: the first pass draws only cropped
                // image stickers, the second only the others, and the frame is drawn once between
                // the passes. Without clips, a single pass draws everything and the frame comes
                // after the stickers.
                boolean needClip = hasClips();
                boolean secondPass = false;
                boolean bottomLevel = true;

                while (iterator.hasNext()) {
                    if (needDrawCollageFrame && secondPass) {
                        drawCollageFrame(canvas);
                        needDrawCollageFrame = false;
                    }

                    StickerDrawable sticker = iterator.next();

                    boolean nextBottomLevel = bottomLevel;
                    // When the first pass reaches its last sticker, the iterator restarts; that
                    // sticker is still drawn under the first pass's rule, because bottomLevel
                    // changes only at the end of the loop body.
                    if (needClip && !iterator.hasNext() && bottomLevel) {
                        iterator = stickers.descendingIterator();
                        nextBottomLevel = false;
                        secondPass = true;
                    }

                    // A sticker is drawn when there are no clips, or when its type matches the
                    // pass: cropped image stickers in the first pass, all other stickers in the
                    // second.
                    if (!needClip || !(bottomLevel ^ sticker instanceof CroppedImageStickerDrawable)) {
                        // The dimming colour is drawn just before the last sticker of the current
                        // iteration; in the first pass with clips the iterator has just restarted,
                        // so only the second pass can dim.
                        if (highlightTopSticker && !iterator.hasNext()) {
                            canvas.drawColor(getResources().getColor(R.color.stckr_edit_text_collage_dim));
                        }

                        if (sticker instanceof WatermarkStickerDrawable) {
                            WatermarkStickerDrawable watermark = (WatermarkStickerDrawable) sticker;
                            // setDrawable ignores a drawable it already has.
                            watermark.setDrawable(imageDrawable, imageUri);
                        }
                        sticker.setClipParams(clipParams);

                        sticker.maxSize = Math.max(10000, Math.min(maxImagePixels, 1000000));
                        // A sticker is locked while any touch is in progress.
                        sticker.locked = !downPoint.equals(-1, -1);
                        // The state is chosen in priority order: corners disabled, then layer,
                        // delete and scale presses, and otherwise normal.
                        sticker.activeCornerState = !canShowActiveCorners() ? StickerDrawable.ActiveCornerState.DISABLED :
                                layerPressed ? StickerDrawable.ActiveCornerState.LAYER_PRESSED :
                                        deletePressed ? StickerDrawable.ActiveCornerState.DELETE_PRESSED :
                                                scaleHandlePressed ? StickerDrawable.ActiveCornerState.SCALE_PRESSED :
                                                        StickerDrawable.ActiveCornerState.NORMAL;

                        int count = 0;
                        if (sticker.matrix != null) {
                            count = canvas.save();
                            canvas.concat(sticker.matrix);
                        }
                        // A sticker with a clip uses the outer-margin matrices; any other sticker
                        // uses the plain display matrix.
                        sticker.drawSticker(canvas, getDisplayMatrix(sticker.hasClip()), getInverseMatrix(sticker.hasClip()));
                        if (sticker.matrix != null) {
                            canvas.restoreToCount(count);
                        }
                    }

                    bottomLevel = nextBottomLevel;
                }

                canvas.restoreToCount(save);
            }

            if (needDrawCollageFrame) {
                drawCollageFrame(canvas);
            }

            StickerDrawable topSticker = getFocusedSticker();

            // A cropped sticker without a clip gets a border only while no touch is in progress,
            // so a cropped sticker being dragged between cells shows none.
            if (topSticker != null && topSticker.hasFocusBorder && topSticker.isShown()) {
                if (!(topSticker instanceof CroppedImageStickerDrawable)
                        || topSticker.hasClip()
                        || downPoint.equals(-1, -1)) {
                    // overlapped is true when the bounds of another focusable, non-cropped sticker
                    // meet this sticker's bounds.
                    boolean overlapped = findOverlappingSticker(topSticker) != null;
                    topSticker.drawFocusBorder(canvas, getDisplayMatrix(topSticker.hasClip()), getInverseMatrix(topSticker.hasClip()), overlapped);
                }
            }

            drawClipControls(canvas, getDisplayMatrix(true));
        }

        // The selector covers the displayed image, trimmed on each side by the larger of its own
        // padding and the view padding; RectF.intersect leaves the rect unchanged when the two
        // rects do not meet.
        if (bgSelector != null && bgSelector.isVisible() && imageDrawable != null) {
            imageDrawable.copyBounds(bgSelectorRect);
            bgSelectorRectF.set(bgSelectorRect);
            baseMatrix.mapRect(bgSelectorRectF);
            getDisplayMatrix(false).mapRect(bgSelectorRectF);
            bgSelectorRectF.intersect(
                    Math.max(bgSelectorPadding.left, getPaddingLeft()),
                    Math.max(bgSelectorPadding.top, getPaddingTop()),
                    getWidth() - Math.max(bgSelectorPadding.right, getPaddingRight()),
                    getHeight() - Math.max(bgSelectorPadding.bottom, getPaddingBottom()));
            bgSelectorRectF.round(bgSelectorRect);
            bgSelector.setBounds(bgSelectorRect);
            bgSelector.draw(canvas);
        }
    }

    public Bitmap getDraftBitmap() {
        int maxHeight = 120;
        // Renders only the stickers, not the image, into a thumbnail whose longer side is 120 px
        // and whose aspect follows the image; imageDrawable must be set. Example: 800x600 bounds
        // give a ratio of 1.33 and a 120x90 bitmap, and 600x800 bounds give 90x120.
        float value = ((float) imageDrawable.getBounds().width()) / imageDrawable.getBounds().height();
        int width = Math.max(1, (int) (value > 1 ? maxHeight : (maxHeight * value)));
        int height = Math.max(1, (int) (value > 1 ? (maxHeight / value) : maxHeight));
        Bitmap bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas svgCanvas = new Canvas(bitmap);

        Matrix displayMatrix = new Matrix();
        // Maps unit coordinates straight onto the bitmap, with no zoom and no outer margin.
        displayMatrix.postScale(width, height);
        Matrix inverseMatrix = new Matrix();
        displayMatrix.invert(inverseMatrix);
        Iterator<StickerDrawable> iterator = stickers.descendingIterator();
        while (iterator.hasNext()) {
            iterator.next().drawSticker(svgCanvas, displayMatrix, inverseMatrix);
        }

        return bitmap;
    }

    public void setClips(ArrayList<Clip> clips) {
        // hasEditableClips is recomputed: the loop stops at the first null or non-editable clip,
        // so it ends true only when every clip qualifies, and it stays false for an empty list.
        hasEditableClips = false;
        this.clips = clips;
        if (clips == null) {
            return;
        }

        for (Clip clip : clips) {
            hasEditableClips = clip != null && clip.isEditable();
            if (!hasEditableClips) {
                break;
            }
        }
    }

    public ArrayList<Clip> getClips() {
        return clips;
    }

    public void setClipParams(ClipParams params) {
        // The cached clip matrices depend on the outer margin, so they are reset when it changes.
        if (params.getOuterMargin() != clipParams.getOuterMargin()) {
            resetClipMatrices();
        }
        clipParams.set(params);
        invalidate();
    }

    /**
     * Returns a square 0.08 wide in unit coordinates, centred on the midpoint of the given edge of
     * clipRect; for any other gravity, rect keeps its old values and is still grown by 0.04.
     */
    private static RectF getGravityEdgeRect(RectF clipRect, int gravity, RectF rect) {
        if (gravity == Gravity.LEFT) {
            rect.set(clipRect.left, clipRect.centerY(), clipRect.left, clipRect.centerY());
        } else if (gravity == Gravity.RIGHT) {
            rect.set(clipRect.right, clipRect.centerY(), clipRect.right, clipRect.centerY());
        } else if (gravity == Gravity.TOP) {
            rect.set(clipRect.centerX(), clipRect.top, clipRect.centerX(), clipRect.top);
        } else if (gravity == Gravity.BOTTOM) {
            rect.set(clipRect.centerX(), clipRect.bottom, clipRect.centerX(), clipRect.bottom);
        }

        rect.inset(-0.04f, -0.04f);
        return rect;
    }

    private void drawClipControls(Canvas canvas, Matrix displayMatrix) {
        if (!stickersInteractive || !hasClips()) {
            return;
        }

        StickerDrawable focusedSticker = getFocusedSticker();
        // While a cropped sticker is dragged outside every cell, each clip under the current touch
        // point is outlined as a drop target.
        if (focusedSticker instanceof CroppedImageStickerDrawable && !focusedSticker.hasClip()) {
            PointF point = toImageCoords(currentPoint.x, currentPoint.y, true);
            for (Clip clip : clips) {
                if (clip.contains(point.x, point.y)) {
                    clip.setClipParams(clipParams);
                    strokePaint.setColor(0x880482FD);
                    strokePaint.setStyle(Paint.Style.STROKE);
                    strokePaint.setStrokeWidth(Clip.DEFAULT_DRAW_STROKE_WIDTH);
                    clip.drawClip(canvas, strokePaint, null, displayMatrix);
                }
            }
        }

        // Handles are drawn only for the focused sticker's own clip; afterwards the list is
        // rebuilt for all clips, so hit testing on the next down sees every edge.
        if (areEditCellsShown()) {
            focusedSticker = getFocusedSticker();
            if (focusedSticker != null && focusedSticker.hasClip()) {
                tmpClipList.clear();
                tmpClipList.add(focusedSticker.clip);
                StickersImageView.EditClipControls.access$2200(editClipControls, tmpClipList);
                for (StickersImageView.EditClipControls.Control control : editClipControls.controls) {
                    boolean pressed;
                    if (activeEditCell != null) {
                        // A handle is drawn pressed when the midpoint of the active cell's moving
                        // edge lies in the handle's 0.08 square; computeRect then overwrites
                        // scratch, so the square is read first.
                        getGravityEdgeRect(control.bounds, control.edge, control.scratch);
                        RectF cellBounds = activeEditCell.rect;
                        if (activeEditCell.edge == Gravity.LEFT) {
                            pressed = control.scratch.contains(cellBounds.left, cellBounds.centerY());
                        } else if (activeEditCell.edge == Gravity.RIGHT) {
                            pressed = control.scratch.contains(cellBounds.right, cellBounds.centerY());
                        } else if (activeEditCell.edge == Gravity.TOP) {
                            pressed = control.scratch.contains(cellBounds.centerX(), cellBounds.top);
                        } else if (activeEditCell.edge == Gravity.BOTTOM) {
                            pressed = control.scratch.contains(cellBounds.centerX(), cellBounds.bottom);
                        } else {
                            pressed = false;
                        }
                    } else {
                        pressed = false;
                    }

                    // With drawVertical true, the rect takes its size from the drawable's
                    // intrinsic size.
                    RectF rect = control.computeRect(displayMatrix, control.scratch, pressed, true, clipParams);
                    Drawable drawable = control.getDrawable(pressed);
                    // Before API 14, the drawable is drawn at the origin of a translated canvas
                    // rather than at its offset bounds.
                    if (Build.VERSION.SDK_INT < 14) {
                        canvas.save();
                        canvas.translate(rect.left, rect.top);
                        rect.offsetTo(0f, 0f);
                    }
                    drawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                    drawable.invalidateSelf();
                    drawable.draw(canvas);
                    if (Build.VERSION.SDK_INT < 14) {
                        canvas.restore();
                    }
                }
            }
            StickersImageView.EditClipControls.access$2200(editClipControls, clips);
        }
    }

    final boolean hasClips() {
        return clips != null && !clips.isEmpty();
    }

    private boolean canEditClips() {
        return hasClips() && hasEditableClips;
    }

    public void setEditCellsSupported(boolean editCellsSupported) {
        final boolean previous = this.editCellsSupported;
        this.editCellsSupported = editCellsSupported;
        // Redraws only when editable clips exist and the value actually changed.
        if (canEditClips() && previous != editCellsSupported) {
            invalidate();
        }
    }

    private boolean areEditCellsShown() {
        return canEditClips() && editCellsSupported;
    }

    public void setBgSelector(Drawable bgSelector) {
        this.bgSelector = bgSelector;
    }

    public void setBgSelectorVisible(boolean visible) {
        if (bgSelector != null) {
            bgSelector.setVisible(visible, false);
        }
    }

    public void setBgSelectorPadding(Rect padding) {
        bgSelectorPadding.set(padding);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reports overlapping rendering only when a background exists and has a current drawable.
        return getBackground() != null && getBackground().getCurrent() != null;
    }

    public void setAnimatedStickerDrawable(Drawable dr) {
        // Several views may share one animated drawable through a VisibilityMultiCallback; this
        // method detaches the old drawable from this view and attaches the new one.
        boolean sameDrawable = false;

        if (animatedStickerDrawable != null) {
            sameDrawable = animatedStickerDrawable == dr;

            Drawable.Callback cb = animatedStickerDrawable.getCallback();
            // When the old drawable is shared, only this view leaves the callback and the callback
            // stays set for the other views; otherwise the callback is cleared.
            if (cb instanceof VisibilityMultiCallback) {
                ((VisibilityMultiCallback) cb).remove(this);
                animatedStickerDrawable.setCallback(cb);
            } else {
                animatedStickerDrawable.setCallback(null);
            }
            unscheduleDrawable(animatedStickerDrawable);

            // In aggregated-visibility mode, an old drawable that is replaced while the view is
            // attached is hidden.
            if (!useViewVisibility && !sameDrawable &&
                    ViewCompat.isAttachedToWindow(this)) {
                setDrawableVisible(animatedStickerDrawable, false, false);
            }
        }

        animatedStickerDrawable = dr;

        if (animatedStickerDrawable != null) {
            Drawable.Callback callback = dr.getCallback();
            // An existing shared callback is joined; otherwise a new one is created that also
            // holds any other callback the drawable already had.
            if (callback instanceof VisibilityMultiCallback) {
                visibilityCallback = (VisibilityMultiCallback) callback;
            } else {
                visibilityCallback = new VisibilityMultiCallback();
                if (callback != null && callback != this) {
                    visibilityCallback.add(callback);
                }
            }
            visibilityCallback.add(this);

            dr.setCallback(visibilityCallback);

            if (dr.isStateful()) {
                dr.setState(getDrawableState());
            }

            // Visibility is pushed for a different drawable, and always in view-visibility mode;
            // the restart flag passed to setVisible asks the drawable to restart its animation.
            if (!sameDrawable || useViewVisibility) {
                boolean visible = useViewVisibility ?
                        getVisibility() == VISIBLE :
                        ViewCompat.isAttachedToWindow(this) &&
                                getWindowVisibility() == VISIBLE && isShown();
                setDrawableVisible(dr, visible, true);
            }
        } else {
            visibilityCallback = null;
        }
    }

    /**
     * True when the drawable calls back to this view directly or through its shared callback;
     * drawables taken over by another owner are left alone.
     */
    private boolean isOwnCallback(Drawable who) {
        Drawable.Callback callback = who.getCallback();
        return callback == this || callback == visibilityCallback;
    }

    private void setDrawableVisible(Drawable who, boolean visible, boolean restart) {
        Drawable.Callback callback = who.getCallback();
        if (callback instanceof VisibilityMultiCallback) {
            // The shared callback receives this view's visibility and returns the value that is
            // then applied to the drawable.
            visible = ((VisibilityMultiCallback) callback).updateVisibility(this, visible);
        }
        who.setVisible(visible, restart);
    }

    private void setDrawablesVisible(boolean visible) {
        if (this.imageDrawable != null) {
            if (isOwnCallback(this.imageDrawable)) {
                setDrawableVisible(this.imageDrawable, visible, false);
            }
        }

        if (animatedStickerDrawable != null) {
            if (isOwnCallback(animatedStickerDrawable)) {
                setDrawableVisible(animatedStickerDrawable, visible, false);
            }
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        // Used on Nougat and later when the app targets N or later; otherwise setVisibility,
        // onAttachedToWindow and onDetachedFromWindow drive drawable visibility instead.
        if (!useViewVisibility) {
            setDrawablesVisible(isVisible);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (useViewVisibility) {
            setDrawablesVisible(visibility == VISIBLE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (useViewVisibility) {
            setDrawablesVisible(getVisibility() == VISIBLE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (useViewVisibility) {
            setDrawablesVisible(false);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable d = this.imageDrawable;
        // Each drawable is invalidated only when setState reports a visual change.
        if (d != null && d.isStateful()
                && d.setState(this.getDrawableState())) {
            this.invalidateDrawable(d);
        }

        d = animatedStickerDrawable;
        if (d != null && d.isStateful() && d.setState(getDrawableState())) {
            invalidateDrawable(d);
        }
    }

    /**
     * {@inheritDoc} <p/> Returns true if the given drawable is known by this
     * StickersImageView.
     */
    @Override
    protected boolean verifyDrawable(Drawable who) {
        return imageDrawable == who
                || animatedStickerDrawable == who
                || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();

        if (imageDrawable != null) {
            imageDrawable.jumpToCurrentState();
        }

        if (animatedStickerDrawable != null) {
            animatedStickerDrawable.jumpToCurrentState();
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable == this.imageDrawable || drawable == this.animatedStickerDrawable) {
            /* we invalidate the whole view in this case because it's very
             * hard to know where the drawable actually is. This is made
             * complicated because of the offsets and transformations that
             * can be applied. In theory we could get the drawable's bounds
             * and run them through the transformation and offsets, but this
             * is probably not worth the effort.
             */
            this.invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    public void setImageUri(Uri uri) {
        // A null URI clears the image only when one was set, and an equal URI does nothing, so the
        // same image is never loaded twice in a row.
        if (uri == null) {
            if (imageUri != null) {
                imageUri = null;
                setImageDrawable(null);
            }
        } else if (!uri.equals(imageUri)) {
            imageUri = uri;
            loadImage();
        }
    }

    public Uri getImageUri() {
        return imageUri;
    }

    private void loadImage() {
        // Does nothing until both a loader and a URI exist; setImageLoader calls it again when no
        // image is shown.
        if (imageLoader != null && imageUri != null) {
            imageLoader.load(imageUri, null, new StickersImageView$8(this));
        }
    }

    final void setImageBitmap(Bitmap bitmap) {
        // Returns early when the current drawable already wraps the same bitmap; a new wrapper
        // would otherwise relayout and restart the reveal.
        if (imageDrawable instanceof BitmapDrawable && (((BitmapDrawable) imageDrawable).getBitmap() == bitmap)) {
            return;
        }

        Resources res = getContext().getResources();
        setImageDrawable(new BitmapDrawable(res, bitmap));
    }

    /**
     * Sets a drawable as the content of this view.
     *
     * @param drawable The drawable to set
     */
    public void setImageDrawable(Drawable drawable) {
        // Float.MIN_VALUE means no adjustment was ever set, so the drawable keeps its own value.
        if (drawable instanceof Adjustable && imageAdjust != Float.MIN_VALUE) {
            ((Adjustable) drawable).setValue(imageAdjust);
        }
        setImageDrawable(drawable, false);
    }

    public void setImageDrawable(Drawable drawable, boolean force) {
        // force re-runs everything for the same drawable, including layout and the reveal
        // animation.
        if (this.imageDrawable == drawable && !force) {
            return;
        }

        // Saved for the reveal: the old drawable and copies of the matrices it was drawn with,
        // since updateImageLayout below changes the live matrices.
        previousDrawable = this.imageDrawable;
        previousBaseMatrix = new Matrix(baseMatrix);
        previousZoomMatrix = new Matrix(getDisplayMatrix(false));

        boolean sameDrawable = false;
        if (this.imageDrawable != null) {
            sameDrawable = this.imageDrawable == drawable;
            // The old drawable is detached and its scheduled frames are removed before the new one
            // takes over.
            this.imageDrawable.setCallback(null);
            unscheduleDrawable(this.imageDrawable);
            if (!useViewVisibility && !sameDrawable && ViewCompat.isAttachedToWindow(this)) {
                setDrawableVisible(this.imageDrawable, false, false);
            }
        }

        this.imageDrawable = drawable;

        if (drawable != null) {
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
            drawable.setCallback(this);
            if (!sameDrawable || useViewVisibility) {
                boolean visible = useViewVisibility ?
                        getVisibility() == VISIBLE :
                        ViewCompat.isAttachedToWindow(this) &&
                                getWindowVisibility() == VISIBLE && isShown();
                setDrawableVisible(drawable, visible, true);
            }
        }

        // Example: a drawable with empty bounds and an intrinsic size of 640x480 gives imageWidth
        // 640 and imageHeight 480; a null drawable gives -1 for both.
        int width = -1;
        int height;
        if (drawable == null) {
            height = -1;
        } else if (!drawable.getBounds().isEmpty() && drawable.getBounds().width() > 0 && drawable.getBounds().height() > 0) {
            width = drawable.getBounds().width();
            height = drawable.getBounds().height();
        } else {
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();
        }
        imageWidth = width;
        imageHeight = height;

        updateImageLayout();

        // requestLayout re-measures the view for the new aspect ratio, and updateImageLayout runs
        // again if the size then changes.
        requestLayout();
        invalidate();

        if (animateChanging) {
            imageChangeAnimator.start();
        }
    }

    public Drawable getImageDrawable() {
        return this.imageDrawable;
    }

    public RectF getImagePadding() {
        return imagePadding;
    }

    public void setOnImagePaddingChangeListener(StickersImageView.OnImagePaddingChangeListener listener) {
        this.paddingChangeListener = listener;
        // The listener is called at once with the current padding, the same RectF it receives
        // after every layout.
        if (imagePadding != null && this.paddingChangeListener != null) {
            paddingChangeListener.onPaddingChanged(this, imagePadding);
        }
    }

    /**
     * Get the current rotation of the image
     *
     * @return Image rotation in degree
     */
    @Deprecated
    public float getImageRotation() {
        return imageRotation;
    }

    /**
     * Set the rotation of the image
     *
     * @param imageRotation Rotation in degree
     */
    @Deprecated
    public void setImageRotationDegree(float imageRotation) {
        if (this.imageRotation == imageRotation) {
            return;
        }

        // The layout is rebuilt only when the rotation actually changes; getImageRotation returns
        // the stored value.
        this.imageRotation = imageRotation;
        updateImageLayout();
    }

    /**
     * Return the minimum zoom level
     */
    public float getMinScale() {
        return minScale;
    }

    /**
     * Set the minimum zoom level
     */
    public void setMinScale(float minScale) {
        if (this.minScale == minScale) {
            return;
        }

        // Values below 1 are rejected; raising minScale above maxScale raises maxScale with it,
        // and refreshZoom clamps the current zoom at once.
        if (minScale < 1f) {
            throw new IllegalArgumentException("Min scale must not be less than SCALE_MIN");
        }

        this.minScale = minScale;

        if (this.minScale > maxScale) {
            this.maxScale = this.minScale;
        }

        refreshZoom();
    }

    /**
     * Get the maximum zoom level
     */
    public float getMaxScale() {
        return maxScale;
    }

    /**
     * Set the maximum zoom level
     */
    public void setMaxScale(float maxScale) {
        if (this.maxScale == maxScale) {
            return;
        }

        if (maxScale < 1f) {
            throw new IllegalArgumentException("Scale must not be less than SCALE_MIN");
        }

        // Lowering maxScale below minScale lowers minScale with it, and the current zoom is
        // clamped at once.
        this.maxScale = maxScale;

        if (minScale > this.maxScale) {
            this.minScale = this.maxScale;
        }

        refreshZoom();
    }

    /**
     * Translates the zoomed content by the given offset in image coordinates.
     */
    protected final boolean translateBy(float dx, float dy) {
        // preTranslate applies the offset before the existing zoom, so a vector measured in unit
        // image coordinates moves the image by exactly that much under the finger; refreshZoom
        // then pulls the image back into its allowed range. Always returns true.
        zoomMatrix.preTranslate(dx, dy);
        refreshZoom();

        return true;
    }

    /**
     * Drags the focused sticker by the given offset in image coordinates.
     */
    protected final boolean dragSticker(float dx, float dy, MotionEvent event, Matrix displayMatrix) {
        StickerDrawable sticker = focusedSticker;
        if (sticker == null || event == null) {
            return false;
        }

        // Milliseconds since the gesture began.
        float elapsed = event.getEventTime() - event.getDownTime();

        // With more than one clip, a clipped sticker can jump to the finger once per gesture: on
        // its down event, or after 400 ms once the finger has left both the sticker and its clip
        // by more than the 0.05 tolerance.
        if (hasClips() && clips.size() > 1 && sticker.hasClip() && event.getDownTime() != clipTouchDownTime
                && singleTouch && (event.getActionMasked() == MotionEvent.ACTION_DOWN || elapsed > 400)) {
            boolean checkClips;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                checkClips = true;
            } else {
                checkClips = !sticker.containsPoint(event.getX(), event.getY(), displayMatrix);
                if (checkClips) {
                    float[] point = {event.getX(), event.getY()};
                    getInverseMatrix(true).mapPoints(point);
                    checkClips = !sticker.clip.contains(point[0], point[1], 0.05f);
                }
            }

            if (checkClips) {
                clipTouchDownTime = event.getDownTime();

                startAnimator(sticker.animateMoveTo(toImageCoords(event.getX(), event.getY(), true)));
                invalidate();
            }
        }

        // The regular drag runs in every case, including right after a jump.
        return sticker.moveBy(dx, dy, event, displayMatrix);
    }

    /**
     * Enable or disable zoom functionality.
     *
     * @param isSupportZoom Enable or disable zoom functionality
     */
    public void setSupportZoom(boolean isSupportZoom) {
        // Toggling in either direction drops the current zoom and pan.
        if (zoomEnabled != isSupportZoom) {
            zoomEnabled = isSupportZoom;
            zoomMatrix.reset();
            refreshZoom();
            updateZoomValues();
        }
    }

    private void refreshZoom() {
        // Clamps the zoom around the centre of the unit square.
        updateZoomMatrix(0.5f, 0.5f);
    }

    private void updateZoomMatrix(float focusX, float focusY) {
        if (zoomEnabled) {
            // fix a scale
            float scale = zoomMatrix.mapRadius(1);
            // The scale is clamped to the range minScale to maxScale by scaling around the focus
            // point, which is given in unit image coordinates.
            if (scale < minScale || !zoomEnabled && scale != minScale) {
                scale = minScale / scale;
                zoomMatrix.postScale(scale, scale, focusX, focusY);
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale / scale;
                zoomMatrix.postScale(scale, scale, focusX, focusY);
                scale = maxScale;
            }

            // dwx and dwy are how far the zoomed image's centre may move from centerOffset.
            // Example without padding: a contentScale.x of 1 and a scale of 2 give dwx 0.5, so the
            // centre stays within 0 to 1 and the image, 2 units wide, keeps covering the frame;
            // below contentScale the centre is pinned.
            float dwx = scale < contentScale.x ? 0.0f : (scale - contentScale.x) * 0.5f;
            float dwy = scale < contentScale.y ? 0.0f : (scale - contentScale.y) * 0.5f;

            // keep the image center within the allowed bounds
            RectF zoomBounds = new RectF(
                    centerOffset.x - dwx, centerOffset.y - dwy,
                    centerOffset.x + dwx, centerOffset.y + dwy);

            float[] point = {0.5f, 0.5f};
            zoomMatrix.mapPoints(point);

            float xShift = 0;
            if (point[0] < zoomBounds.left) {
                xShift = zoomBounds.left - point[0];
            } else if (point[0] > zoomBounds.right) {
                xShift = zoomBounds.right - point[0];
            }

            float yShift = 0;
            if (point[1] < zoomBounds.top) {
                yShift = zoomBounds.top - point[1];
            } else if (point[1] > zoomBounds.bottom) {
                yShift = zoomBounds.bottom - point[1];
            }

            if (xShift != 0 || yShift != 0) {
                // Moves the centre back to the nearest point of zoomBounds.
                zoomMatrix.postTranslate(xShift, yShift);
            }

            combinedMatrix.setConcat(fitMatrix, zoomMatrix);
        } else {
            combinedMatrix.set(fitMatrix);
        }

        // The inverse, visibleRect and the reset clip matrices are all derived from combinedMatrix
        // and must follow every change to it.
        combinedMatrix.invert(inverseMatrix);

        combinedMatrix.mapRect(visibleRect, UNIT_RECT);

        resetClipMatrices();
        // Touch radius for the one-touch detector, converted from unit coordinates to view pixels
        // at the current zoom.
        oneTouchDetector.touchRadius = combinedMatrix.mapRadius(0.02828427f);
    }

    public final boolean isZoomed() {
        // Any pan or zoom counts, since only the identity matrix means not zoomed.
        return !zoomMatrix.isIdentity();
    }

    public final void onDoubleTapZoom(MotionEvent e) {
        if (!zoomEnabled) {
            return;
        }

        // A double tap toggles: when zoomed it returns to the identity, otherwise it zooms to 2.5
        // toward the tap point. Example: a tap at the centre gives newScreenX = -0.5 * 2.5 * 0.6 =
        // -0.75 and pos 0.5, which lies inside the bounds, so unit point 0.5 maps to 2.5 * 0.5 -
        // 0.75 = 0.5 and the centre stays put.
        if (isZoomed()) {
            resetZoom();
        } else if (e != null && getWidth() > 0 && getHeight() > 0) {
            // the configuration of the "default" zoom
            float targetScale = 2.5f;
            float newScreenX = e.getX() * -targetScale * 0.6f / getWidth();
            float newScreenY = e.getY() * -targetScale * 0.6f / getHeight();

            // The same bounds as in updateZoomMatrix, applied to the target so the animation ends
            // inside them.
            float halfWidth = targetScale < contentScale.x ? 0f : (targetScale - contentScale.x) * 0.5f;
            float halfHeight = targetScale < contentScale.y ? 0f : (targetScale - contentScale.y) * 0.5f;

            RectF imageBounds = new RectF(centerOffset.x - halfWidth, centerOffset.y - halfHeight,
                    centerOffset.x + halfWidth, centerOffset.y + halfHeight);
            float[] pos = new float[]{
                    newScreenX + targetScale * 0.5f, targetScale * 0.5f + newScreenY
            };

            float borderDx = 0, borderDy = 0;

            if (pos[0] < imageBounds.left) {
                borderDx = imageBounds.left - pos[0];
            } else if (pos[0] > imageBounds.right) {
                borderDx = imageBounds.right - pos[0];
            }

            if (pos[1] < imageBounds.top) {
                borderDy = imageBounds.top - pos[1];
            } else if (pos[1] > imageBounds.bottom) {
                borderDy = imageBounds.bottom - pos[1];
            }

            animateZoomTo(targetScale, newScreenX + borderDx, newScreenY + borderDy);
        }
    }

    public final void resetZoom() {
        if (zoomEnabled && isZoomed()) {
            animateZoomTo(1f, 0f, 0f);
        }
    }

    private void animateZoomTo(float finalZoom, float finalX, float finalY) {
        // Interpolates each of the nine matrix values linearly over 400 ms, from the current zoom
        // to a pure scale plus translation; the animated value runs from 1 at the start to 0 at
        // the target. Each frame calls refreshZoom, so intermediate matrices are clamped too.
        final float[] finalValues = new float[]{
                finalZoom, 0, finalX,
                0, finalZoom, finalY,
                0, 0, 1
        };

        final float[] beginValues = new float[9];
        final float[] nextValues = new float[9];
        zoomMatrix.getValues(beginValues);
        zoomMatrix.getValues(nextValues);

        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                for (int i = 0; i < 9; ++i) {
                    nextValues[i] = finalValues[i] + (beginValues[i] - finalValues[i]) * value;
                }
                zoomMatrix.setValues(nextValues);
                refreshZoom();
                updateZoomValues();
                invalidate();
            }
        });
        animator.start();
    }

    final void updateZoomValues() {
        if (zoomChangeListener != null) {
            zoomMatrix.getValues(valuesBuffer);
        }
    }

    public void setOnZoomChangeListener(StickersImageView.OnZoomChangeListener onZoomChangeListener) {
        zoomChangeListener = onZoomChangeListener;
    }

    private float getBackgroundZoom() {
        float[] values = {0, 0, 1, 1};
        // Width of the displayed unit square divided by the inner view width; for example, an
        // image that fills the width and is zoomed twice gives 2.
        getDisplayMatrix(false).mapPoints(values);
        return (values[2] - values[0]) / viewSize.x;
    }

    /**
     * Get current x,y translate of the image
     */
    public PointF getTranslate() {
        // Translation of the full display matrix in view pixels; valuesBuffer is reused, but a new
        // point is returned.
        float[] values = valuesBuffer;
        getDisplayMatrix(false).getValues(values);
        return new PointF(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    protected TreeSet<StickerDrawable> getStickers() {
        return stickers;
    }

    public void setImageLoader(IAsyncImageLoader imageLoader) {
        // Setting a loader starts a pending image load and frame creation, and each image sticker
        // receives the loader.
        this.imageLoader = imageLoader;
        if (imageDrawable == null) {
            loadImage();
        }
        applyFrame();
        final Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        StickerDrawable sticker;
        while (iterator.hasNext()) {
            sticker = iterator.next();
            if (sticker instanceof ImageStickerDrawable) {
                sticker.setImageLoader(this.imageLoader);
            }
        }
    }

    public IAsyncImageLoader getImageLoader() {
        return imageLoader;
    }

    public final void addSticker(StickerDrawable sticker, boolean focusedByPlus) {
        // TreeSet.add returns false when an element comparing equal is already present; the
        // sticker is then not added, but it still receives the loader and may still be focused.
        if (!stickers.add(sticker)) {
            Log.i("TestStickersImageView", "addSticker WTF!!!");
        }

        if (sticker instanceof ImageStickerDrawable) {
            sticker.setImageLoader(imageLoader);
        }
        // A sticker that reports being shown is focused at once, and focusedByPlus is passed on to
        // the state listener.
        if (sticker.isShown()) {
            setFocusedSticker(sticker, focusedByPlus);
        }
    }

    public final StickerDrawable createSticker(Bundle bundle) {
        StickerDrawable sticker = StickerDrawable.create(context, bundle, imageLoader);
        addSticker(sticker, false);
        return sticker;
    }

    public final void restoreStickers(Collection<? extends Bundle> bundles) {
        for (Bundle bundle : bundles) {
            if (bundle == null) {
                continue;
            }

            // The bundle needs the app's class loader to unparcel the sticker's own classes.
            bundle.setClassLoader(getContext().getClassLoader());
            StickerDrawable sticker;
            try {
                sticker = StickerDrawable.create(context, bundle, imageLoader);
            } catch (IllegalArgumentException e) {
                // Only the "Empty text!" failure is skipped, which drops that one sticker; any
                // other IllegalArgumentException propagates and stops the restore.
                if ("Empty text!".equals(e.getMessage())) {
                    Log.e(tag, "ignored", e);
                    continue;
                } else {
                    throw e;
                }
            }

            addSticker(sticker, true);
        }
    }

    public final boolean removeSticker(StickerDrawable sticker) {
        if (sticker == null) {
            throw new IllegalArgumentException("Null");
        }

        // Focus is cleared first, so the listener is notified while the sticker is still in the
        // set.
        if (focusedSticker == sticker) {
            clearFocus(false, true);
        }

        return this.stickers.remove(sticker);
    }

    public final boolean clearStickers() {
        // For an empty set it returns false without notifying anyone.
        if (stickers.size() > 0) {
            clearFocus(false, true);
            stickers.clear();
            return true;
        }
        return false;
    }

    public final boolean removeStickerInternal(StickerDrawable sticker) {
        // Delegates to setFocusedSticker, so the given sticker becomes focused and stays in the
        // set.
        return setFocusedSticker(sticker, false);
    }

    public final boolean setFocusedSticker(StickerDrawable sticker, boolean focusedByPlus) {
        // Returns false and changes nothing when the sticker is already focused or is not
        // focusable.
        if (focusedSticker == sticker || !sticker.isFocusable()) {
            return false;
        }

        // The sticker is out of the set while its state changes and is added back afterwards, so
        // the set places it by what its ordering reads after the change. remove() finds elements
        // by comparison, so the identity scan catches a sticker whose position in the set is
        // stale.
        boolean removed = stickers.remove(sticker);
        if (!removed) {
            final Iterator<StickerDrawable> iterator = stickers.descendingIterator();
            while (iterator.hasNext()) {
                StickerDrawable s = iterator.next();
                if (s == sticker) {
                    iterator.remove();
                    removed = true;
                    break;
                }
            }
        }

        if (!removed) {
            Log.e(tag, "setFocusedSticker", new IllegalArgumentException("Unknown sticker!"));
            return false;
        }

        // The old focus is cleared without onSelectionCleared, since a new focus follows at once.
        boolean visibilityChanged = clearFocus(true, false);
        visibilityChanged |= sticker.setStickerState(StickerState.Focused);
        stickers.add(sticker);

        focusedSticker = sticker;

        if (stickerStateListener != null) {
            stickerStateListener.onStickerStateChanged(sticker, focusedByPlus);
        }

        // True when either state change reported a visibility change.
        return visibilityChanged;
    }

    public StickerDrawable getFocusedSticker() {
        return focusedSticker;
    }

    public final boolean clearFocus(boolean setNewFocus, boolean causedByPlusButton) {
        // Returns the old sticker's visibility change. Listeners get onStickerDeleted for the old
        // focus, and then onSelectionCleared unless a new focus is about to be set.
        boolean visibilityChanged = false;
        if (focusedSticker != null) {
            visibilityChanged = focusedSticker.setStickerState(StickerState.Visible);
            final StickerDrawable oldView = focusedSticker;
            focusedSticker = null;
            if (stickerStateListener != null) {
                stickerStateListener.onStickerDeleted(oldView, causedByPlusButton);
                if (!setNewFocus) {
                    stickerStateListener.onSelectionCleared();
                }
            }
        }

        return visibilityChanged;
    }

    public final boolean removeFocusedSticker() {
        return focusedSticker != null && this.removeSticker(focusedSticker);
    }

    public void setOnStickerStateChangeListener(StickersImageView.OnStickerStateChangeListener stickerStateChangeListener) {
        this.stickerStateListener = stickerStateChangeListener;
    }

    public final boolean setStickersInteractive(boolean value) {
        // Turning interaction off also drops focus; the method returns that focus change, and
        // false in every other case.
        if (stickersInteractive != value) {
            stickersInteractive = value;
            resetTouchState();
            if (!stickersInteractive) {
                return clearFocus(false, false);
            }
        }

        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Touch state is reset on each change, and disabling also drops focus.
        if (enabled != isEnabled()) {
            resetTouchState();
            if (!enabled) {
                clearFocus(false, false);
            }
        }
        super.setEnabled(enabled);
    }

    private boolean canShowActiveCorners() {
        return activeCornerEnabled && !(focusedSticker instanceof CroppedImageStickerDrawable);
    }

    public void setActiveCornerEnable(boolean activeCornerEnable) {
        this.activeCornerEnabled = activeCornerEnable;
    }

    public void setCellEditable(boolean canEdit) {
        this.cellEditable = canEdit;
    }

    public final StickerDrawable findStickerAt(float x, float y) {
        // Walks the set in ascending order and returns the first focusable, non-cropped sticker
        // under the point; a cropped image sticker is returned only when nothing else matches, and
        // then it is the last one found. Each sticker is tested with the matrix for its own clip
        // state.
        if (stickers.isEmpty()) {
            return null;
        }

        StickerDrawable clipSticker = null;

        for (StickerDrawable sticker : stickers) {
            if (!sticker.isFocusable()) {
                continue;
            }

            if (sticker.containsPoint(x, y, getDisplayMatrix(sticker.hasClip()))) {
                if (!(sticker instanceof CroppedImageStickerDrawable)) {
                    return sticker;
                } else {
                    clipSticker = sticker;
                }
            }
        }

        return clipSticker;
    }

    private StickerDrawable findOverlappingSticker(StickerDrawable sticker) {
        if (stickers.size() < 2) {
            return null;
        }

        // The given sticker's content aspect is used for every rotated rect, including those of
        // the other stickers.
        float backgroundRatio = sticker.contentSize == null ? 1f : sticker.contentSize.y / sticker.contentSize.x;

        final RectF stickerRect = sticker.getRect();

        RectF rotatedStickerRect = stickerRect;
        // A sticker rotated by a multiple of 180 degrees keeps its rect; any other uses the
        // bounding box of its rotated rect. A new RectF is needed here because the loop reuses
        // tempRect.
        if ((sticker.getRotation() % 180) != 0) {
            rotatedStickerRect = new RectF();
            getRotatedRect(sticker, tempMatrix, rotatedStickerRect, backgroundRatio);
        }

        Iterator<StickerDrawable> iterator = stickers.descendingIterator();

        while (iterator.hasNext()) {
            StickerDrawable drawable = iterator.next();
            // Cropped image stickers, the sticker itself and non-focusable stickers are never
            // reported; the first hit in descending order wins.
            if (drawable instanceof CroppedImageStickerDrawable || drawable == sticker
                    || !drawable.isFocusable()) {
                continue;
            }

            Matrix stickerMatrix = tempMatrix;
            RectF rotatedRect = tempRect;
            RectF drawableRect = drawable.getRect();

            if ((drawable.getRotation() % 180) == 0) {
                if (RectF.intersects(drawableRect, rotatedStickerRect)) {
                    return drawable;
                }
            } else {
                getRotatedRect(drawable, stickerMatrix, rotatedRect, backgroundRatio);
                if (RectF.intersects(rotatedRect, rotatedStickerRect)) {
                    return drawable;
                }
            }
        }

        return null;
    }

    private static RectF getRotatedRect(StickerDrawable sticker, Matrix matrix, RectF rotatedRect, float backgroundRatio) {
        // Rotates in a space where the unit square is scaled back to the content's aspect: y is
        // divided by backgroundRatio, the rect is rotated about its centre, and y is multiplied
        // back. The result is the axis-aligned bounding box of the rotated rect.
        final RectF stickerRect = sticker.getRect();
        matrix.setScale(1, 1f / backgroundRatio, stickerRect.centerX(), stickerRect.centerY());
        matrix.postRotate(sticker.getRotation(), stickerRect.centerX(), stickerRect.centerY());
        matrix.postScale(1, backgroundRatio, stickerRect.centerX(), stickerRect.centerY());
        matrix.mapRect(rotatedRect, stickerRect);
        return rotatedRect;
    }

    private PointF toImageCoords(float screenX, float screenY, boolean clip) {
        // Converts view pixels to unit image coordinates through the inverse of the chosen display
        // matrix; clip selects the outer-margin matrix.
        final float[] point = {screenX, screenY};
        Matrix m = tempMatrix;
        getDisplayMatrix(clip).invert(m);
        m.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    private void setDownPoint(float x, float y) {
        downPoint.x = currentPoint.x = x;
        downPoint.y = currentPoint.y = y;
    }

    private void setCurrentPoint(float x, float y) {
        currentPoint.x = x;
        currentPoint.y = y;
    }

    private void updateCurrentMidpoint(float x1, float y1, float x2, float y2) {
        PointF point = midpoint(x1, y1, x2, y2);
        setCurrentPoint(point.x, point.y);
    }

    final void resetTouchState() {
        // Ends the gesture: (-1, -1) clears hasCurrentPoint and the locked state in onDraw, and
        // the redraw updates handles and locks.
        singleTouch = true;
        scaleHandlePressed = false;
        setDownPoint(-1, -1);
        invalidate();
    }

    private boolean hasCurrentPoint() {
        return currentPoint.x >= 0 && currentPoint.y >= 0;
    }

    private float distanceFromDown(float x, float y) {
        PointF vector = new PointF(x - downPoint.x, y - downPoint.y);
        return (float) Math.sqrt(Math.pow(Math.abs(vector.x), 2) + Math.pow(Math.abs(vector.y), 2));
    }

    private static PointF midpoint(float x1, float y1, float x2, float y2) {
        return new PointF((x1 + x2) / 2f, (y1 + y2) / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The long-press detector sees events only while neither scale-and-rotate detector is
        // active; after a consumed long press it swallows the rest of the gesture.
        if (!scaleRotateDetector.isInProgress && !oneTouchDetector.isActive() &&
                longClickDetector.handleTouch(event)) {
            return true;
        }

        // Without an image nothing is handled, so the event can go to a parent.
        if (imageDrawable == null) {
            return false;
        }

        final boolean showSticker = stickersInteractive && !stickers.isEmpty();

        // A disabled view, or one with neither zoom nor interactive stickers, still consumes the
        // event but does nothing with it.
        if (!isEnabled() || (!zoomEnabled && !showSticker)) {
            return true;
        }

        // Handles are hit-tested only on down. A scale-handle hit anchors the one-touch detector
        // at the sticker centre; delete and layer are tested only when that handle was missed, and
        // layer needs at least two stickers.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN &&
                focusedSticker != null && canShowActiveCorners()) {
            scaleHandlePressed = focusedSticker.hitBottomRightHandle(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()));
            if (scaleHandlePressed) {
                PointF anchor = focusedSticker.mapCenter(getDisplayMatrix(focusedSticker.hasClip()));
                oneTouchDetector.setAnchor(anchor);
            } else {
                deletePressed = focusedSticker.hitTopLeftHandle(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()));
                layerPressed = getStickersCount() > 1 && focusedSticker.hitTopRightHandle(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()));
            }
        }
        // The pressed flags are captured before the release clears them, so the release of a
        // handle press still bypasses the detectors below.
        boolean wasDeletePressed = deletePressed;
        boolean wasLayerPressed = layerPressed;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Delete acts only when the finger is still on the handle at release and
            // hasFixedFlag(8) is false; it is reported through onStickerSelected.
            if (focusedSticker != null && deletePressed && stickerStateListener != null && !focusedSticker.hasFixedFlag(8)
                    && focusedSticker.hitTopLeftHandle(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()))) {
                stickerStateListener.onStickerSelected(focusedSticker);
            }
            if (focusedSticker != null && layerPressed && focusedSticker.hitTopRightHandle(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip()))) {
                // bring the overlapping sticker to front
                StickerDrawable overlappingSticker = findOverlappingSticker(focusedSticker);
                if (overlappingSticker != null) {
                    setFocusedSticker(overlappingSticker, false);
                    invalidate();
                }
            }
            deletePressed = false;
            layerPressed = false;
        }

        if (!wasDeletePressed && !wasLayerPressed) {
            tapGestureDetector.onTouchEvent(event);

            // process other events
            oneTouchDetector.onTouchEvent(event);

            // While either scale-and-rotate detector is active, handleDown sends the long-press
            // detector a cancel copy once, so a long press cannot fire in the middle of the
            // gesture.
            if (oneTouchDetector.isActive()) {
                longClickDetector.handleDown(event);
            }
            if (scaleRotateDetector.isInProgress) {
                longClickDetector.handleDown(event);
                // A two-finger gesture without a focused sticker zooms the background, which
                // counts as dragging, so the release does not focus a sticker.
                dragging |= focusedSticker == null;
            } else {
                scrollGestureDetector.onTouchEvent(event);
            }

            final int count = event.getPointerCount();
            if (count > 1) {
                singleTouch = false;
            }

            // The scale handle stays pressed only while corners may show and one finger is down;
            // the non-short-circuit & evaluates both calls.
            scaleHandlePressed &= canShowActiveCorners() & singleTouch;

            if (stickersInteractive && !scaleHandlePressed && cellEditable) {
                // Cell editing starts on a down and continues while cells are being edited; other
                // events fall through to normal handling.
                boolean resized = areEditCellsShown()
                        && (event.getActionMasked() == MotionEvent.ACTION_DOWN || !editCells.isEmpty());
                if (resized && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // cells are edited only when no regular sticker is focused or touched
                    if (focusedSticker != null && !(focusedSticker instanceof CroppedImageStickerDrawable)) {
                        resized = false;
                    } else {
                        StickerDrawable touchedSticker = findStickerAt(event.getX(), event.getY());
                        if (touchedSticker != null && !(touchedSticker instanceof CroppedImageStickerDrawable)) {
                            resized = false;
                        }
                    }
                }

                if (resized) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN: {
                            Matrix displayMatrix = getDisplayMatrix(true);
                            float[] touchPoint1 = null;
                            // Finds the first handle whose hit rect, stretched along its whole
                            // edge, contains the finger; touchPoint1 then holds that handle's
                            // centre in unit coordinates, inside the shared points array.
                            for (StickersImageView.EditClipControls.Control control : editClipControls.controls) {
                                touchPoint1 = editClipControls.points;
                                if (control.computeRect(displayMatrix, control.scratch, true, false, clipParams)
                                        .contains(event.getX(), event.getY())) {
                                    touchPoint1[0] = control.bounds.centerX();
                                    touchPoint1[1] = control.bounds.centerY();
                                } else {
                                    touchPoint1 = null;
                                }
                                if (touchPoint1 != null) {
                                    break;
                                }
                            }

                            if (touchPoint1 != null) {
                                // Two scans with a 0.04 snap radius. The first grows fullArea over
                                // every clip whose edge lies on the handle's line and overlaps the
                                // area by more than 0.04 across it, restarting after each growth.
                                // The second creates an EditCell for each image sticker clipped to
                                // such a clip.
                                float SNAP_RADIUS = 0.04f;
                                float minX = touchPoint1[0] - SNAP_RADIUS;
                                float maxX = touchPoint1[0] + SNAP_RADIUS;
                                float minY = touchPoint1[1] - SNAP_RADIUS;
                                float maxY = touchPoint1[1] + SNAP_RADIUS;
                                final RectF fullArea = new RectF(touchPoint1[0], touchPoint1[1], touchPoint1[0], touchPoint1[1]);
                                int horizontalImpact = 0;
                                for (int i = 0; i < clips.size(); i++) {
                                    RectF bounds = clips.get(i).getBounds();
                                    int gravity;
                                    // Edges on the frame border (0 or 1) never move. The first
                                    // matching edge fixes horizontalImpact: a left or right edge
                                    // gives CLIP_HORIZONTAL, a vertical divider that grows up and
                                    // down; a top or bottom edge gives CLIP_VERTICAL.
                                    if (bounds.left != 0 && bounds.left > minX && bounds.left < maxX
                                            && horizontalImpact != Gravity.CLIP_VERTICAL
                                            && isSeparated(fullArea.bottom, bounds.top) && isSeparated(bounds.bottom, fullArea.top)) {
                                        gravity = Gravity.LEFT;
                                    } else if (bounds.right != 1f && bounds.right > minX && bounds.right < maxX
                                            && horizontalImpact != Gravity.CLIP_VERTICAL
                                            && isSeparated(fullArea.bottom, bounds.top) && isSeparated(bounds.bottom, fullArea.top)) {
                                        gravity = Gravity.RIGHT;
                                    } else if (bounds.top != 0 && bounds.top > minY && bounds.top < maxY
                                            && horizontalImpact != Gravity.CLIP_HORIZONTAL
                                            && isSeparated(fullArea.right, bounds.left) && isSeparated(bounds.right, fullArea.left)) {
                                        gravity = Gravity.TOP;
                                    } else if (bounds.bottom != 1f && bounds.bottom > minY && bounds.bottom < maxY
                                            && horizontalImpact != Gravity.CLIP_HORIZONTAL
                                            && isSeparated(fullArea.right, bounds.left) && isSeparated(bounds.right, fullArea.left)) {
                                        gravity = Gravity.BOTTOM;
                                    } else {
                                        continue; // no impact, skip clip snap calculation
                                    }

                                    if (horizontalImpact == 0) {
                                        horizontalImpact = gravity == Gravity.LEFT || gravity == Gravity.RIGHT ? Gravity.CLIP_HORIZONTAL : Gravity.CLIP_VERTICAL;
                                    }

                                    if (horizontalImpact == Gravity.CLIP_HORIZONTAL) {
                                        if (bounds.top < fullArea.top || bounds.bottom > fullArea.bottom) {
                                            fullArea.top = Math.min(fullArea.top, bounds.top);
                                            fullArea.bottom = Math.max(fullArea.bottom, bounds.bottom);
                                            // the area grew, scan all clips again
                                            i = -1;
                                        }
                                    } else {
                                        if (bounds.left < fullArea.left || bounds.right > fullArea.right) {
                                            fullArea.left = Math.min(fullArea.left, bounds.left);
                                            fullArea.right = Math.max(fullArea.right, bounds.right);
                                            i = -1;
                                        }
                                    }
                                }

                                for (Clip check : clips) {
                                    RectF bounds = check.getBounds();
                                    int gravity;
                                    if (bounds.left != 0 && bounds.left > minX && bounds.left < maxX
                                            && horizontalImpact != Gravity.CLIP_VERTICAL
                                            && isSeparated(fullArea.bottom, bounds.top) && isSeparated(bounds.bottom, fullArea.top)) {
                                        gravity = Gravity.LEFT;
                                    } else if (bounds.right != 1f && bounds.right > minX && bounds.right < maxX
                                            && horizontalImpact != Gravity.CLIP_VERTICAL
                                            && isSeparated(fullArea.bottom, bounds.top) && isSeparated(bounds.bottom, fullArea.top)) {
                                        gravity = Gravity.RIGHT;
                                    } else if (bounds.top != 0 && bounds.top > minY && bounds.top < maxY
                                            && horizontalImpact != Gravity.CLIP_HORIZONTAL
                                            && isSeparated(fullArea.right, bounds.left) && isSeparated(bounds.right, fullArea.left)) {
                                        gravity = Gravity.TOP;
                                    } else if (bounds.bottom != 1f && bounds.bottom > minY && bounds.bottom < maxY
                                            && horizontalImpact != Gravity.CLIP_HORIZONTAL
                                            && isSeparated(fullArea.right, bounds.left) && isSeparated(bounds.right, fullArea.left)) {
                                        gravity = Gravity.BOTTOM;
                                    } else {
                                        continue;
                                    }

                                    if (horizontalImpact == 0) {
                                        horizontalImpact = gravity == Gravity.LEFT || gravity == Gravity.RIGHT ? Gravity.CLIP_HORIZONTAL : Gravity.CLIP_VERTICAL;
                                    }

                                    Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
                                    while (iterator.hasNext()) {
                                        StickerDrawable s = iterator.next();
                                        // A cell is created for each sticker whose clip bounds
                                        // equal this clip's; the cell whose edge square contains
                                        // the handle centre becomes the active one.
                                        if (s instanceof ImageStickerDrawable && s.hasClip()
                                                && Utils.areRectsEqual(s.clip.getBounds(), bounds)) {
                                            StickersImageView.EditCell editCell = new StickersImageView.EditCell(s, bounds, gravity);
                                            editCells.add(editCell);
                                            if (getGravityEdgeRect(editCell.rect, editCell.edge, tempRect).contains(touchPoint1[0], touchPoint1[1])) {
                                                activeEditCell = editCell;
                                            }
                                        }
                                    }
                                }

                                // editOffset becomes the handle centre minus the finger, both in
                                // unit coordinates.
                                editOffset.set(touchPoint1[0], touchPoint1[1]);
                                touchPoint1[0] = event.getX();
                                touchPoint1[1] = event.getY();
                                getInverseMatrix(true).mapPoints(touchPoint1);
                                editOffset.offset(-touchPoint1[0], -touchPoint1[1]);
                                invalidate();
                                // A handle with no adjacent cells consumes nothing.
                                resized = !editCells.isEmpty();
                            } else {
                                resized = false;
                            }
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            float[] point = {event.getX(), event.getY()};
                            getInverseMatrix(true).mapPoints(point);
                            // Example of the clamp below: a LEFT cell with a right edge at 0.6 and
                            // a minSize of 0.09 turns a target x of 0.55 into 0.51, so no cell
                            // gets narrower than minSize; all cells then receive the same clamped
                            // point.
                            float touchPointX = point[0] + editOffset.x;
                            float touchPointY = point[1] + editOffset.y;
                            for (StickersImageView.EditCell editCell : editCells) {
                                if (editCell.edge == Gravity.LEFT && editCell.rect.right - touchPointX < editCell.minSize) {
                                    touchPointX = editCell.rect.right - editCell.minSize;
                                } else if (editCell.edge == Gravity.RIGHT && touchPointX - editCell.rect.left < editCell.minSize) {
                                    touchPointX = editCell.rect.left + editCell.minSize;
                                }
                                if (editCell.edge == Gravity.TOP) {
                                    if (editCell.rect.bottom - touchPointY < editCell.minSize) {
                                        touchPointY = editCell.rect.bottom - editCell.minSize;
                                    }
                                } else if (editCell.edge == Gravity.BOTTOM) {
                                    if (touchPointY - editCell.rect.top < editCell.minSize) {
                                        touchPointY = editCell.rect.top + editCell.minSize;
                                    }
                                }
                            }

                            for (StickersImageView.EditCell editCell : editCells) {
                                editCell.setEdge(touchPointX, touchPointY);
                            }

                            invalidate();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE: {
                            // At release, each moved edge snaps to a parallel edge of another clip
                            // within 0.04, skipping frame borders and its own value; when several
                            // qualify, the last clip in the list wins.
                            float SNAP_RADIUS = 0.04f;
                            for (StickersImageView.EditCell editCell : editCells) {
                                boolean impactWidth = editCell.edge == Gravity.LEFT || editCell.edge == Gravity.RIGHT;

                                float bound = editCell.edge == Gravity.LEFT ? editCell.rect.left
                                        : editCell.edge == Gravity.RIGHT ? editCell.rect.right
                                        : editCell.edge == Gravity.TOP ? editCell.rect.top
                                        : editCell.edge == Gravity.BOTTOM ? editCell.rect.bottom : 0;
                                float bound_min = bound - SNAP_RADIUS;
                                float bound_max = bound + SNAP_RADIUS;

                                // snap the edge to nearby edges of other clips
                                for (Clip check : clips) {
                                    RectF bounds = check.getBounds();
                                    float snap;
                                    if (impactWidth) {
                                        if (bounds.left != 0 && bounds.left != bound && bounds.left > bound_min
                                                && bounds.left < bound_max) {
                                            snap = bounds.left;
                                        } else if (bounds.right != 1f && bounds.right != bound && bounds.right > bound_min
                                                && bounds.right < bound_max) {
                                            snap = bounds.right;
                                        } else {
                                            continue;
                                        }
                                    } else {
                                        if (bounds.top != 0 && bounds.top != bound && bounds.top > bound_min
                                                && bounds.top < bound_max) {
                                            snap = bounds.top;
                                        } else if (bounds.bottom != 1f && bounds.bottom != bound && bounds.bottom > bound_min
                                                && bounds.bottom < bound_max) {
                                            snap = bounds.bottom;
                                        } else {
                                            continue;
                                        }
                                    }

                                    editCell.setEdge(snap, snap);
                                }
                            }

                            editCells.clear();
                            activeEditCell = null;
                            invalidate();
                            break;
                        }
                        default:
                            // Other events, such as a second pointer going down, are not consumed
                            // by editing.
                            resized = false;
                    }
                }

                if (resized) {
                    lastEditDownTime = event.getDownTime();
                    return true;
                }
            }

            // Without the scale handle, the one-touch detector loses its anchor.
            if (!scaleHandlePressed) {
                if (oneTouchDetector.isActive()) {
                    oneTouchDetector.setAnchor(null);
                }
            }

            scaleRotateDetector.onTouchEvent(event);

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    stopFling();

                    setDownPoint(event.getX(), event.getY());

                    // With the scale handle, the tracked point is the midpoint between the
                    // detector's focus and the finger, the same value each move computes, so the
                    // first move does not jump.
                    if (scaleHandlePressed && oneTouchDetector.isActive()) {
                        oneTouchDetector.updateFocus(event);
                        PointF focus = oneTouchDetector.focus;
                        updateCurrentMidpoint(focus.x, focus.y, event.getX(0), event.getY(0));
                    }

                    dragging = false;

                    if (stickersInteractive && hasCurrentPoint()) {
                        // A down on a transformed sticker returns it to Focused; otherwise a down
                        // on another sticker outside the focused one arms pendingLongClick.
                        if (focusedSticker != null && StickerState.Transformed.equals(focusedSticker.state)) {
                            // select on manipulation
                            if (focusedSticker.setStickerState(StickerState.Focused)) {
                                invalidate();
                            }
                        } else {
                            final StickerDrawable clickedSticker = findStickerAt(event.getX(), event.getY());
                            if (clickedSticker != null && clickedSticker.isFocusable() && !clickedSticker.isShown()
                                    && !scaleHandlePressed
                                    && (focusedSticker == null || focusedSticker instanceof CroppedImageStickerDrawable
                                    || !focusedSticker.containsPoint(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip())))
                                    && !dragging
                                    && (focusedSticker == null || !focusedSticker.containsPoint(event.getX(), event.getY(), getDisplayMatrix(focusedSticker.hasClip())))) {
                                longClickDownTime = event.getDownTime();
                                if (focusedSticker != null) {
                                    stickerRectSnapshot.set(focusedSticker.getRect());
                                } else {
                                    stickerRectSnapshot.setEmpty();
                                }
                                // focuses the touched sticker once it starts being dragged
                                pendingLongClick = new StickersImageView$11(this, event, clickedSticker);
                            }
                        }
                    }

                    break;
                }
                case MotionEvent.ACTION_UP: {
                    ValueAnimator animator = null;

                    if (stickersInteractive) {
                        // A running tracked animation is stopped before the new snap animations
                        // start.
                        cancelAnimator();

                        // Dropping a cropped sticker onto a clip takes priority; only when that
                        // does not apply does the focused sticker snap its rotation.
                        if (hasClips()) {
                            animator = createClipSnapAnimator(event);
                            if (animator != null) {
                                startAnimator(animator);
                            }
                        }

                        if (animator == null && focusedSticker != null) {
                            animator = focusedSticker.animateSnapRotation();
                            if (animator != null) {
                                this.startAnimator(animator);
                            }
                        }

                        // skipNextTap suppresses this tap handling once. Tapping a sticker that
                        // reports being shown clears focus, tapping any other sticker focuses it
                        // unless the gesture was a drag, and tapping empty space clears focus;
                        // each focus change is skipped when lastUpDownTime equals this gesture's
                        // down time.
                        if (hasCurrentPoint() && !skipNextTap) {
                            if (focusedSticker != null && StickerState.Transformed.equals(focusedSticker.state)) {
                                // rollback on manipulation
                                if (focusedSticker.setStickerState(StickerState.Focused)) {
                                    invalidate();
                                }
                            } else {
                                StickerDrawable clickedSticker = findStickerAt(event.getX(), event.getY());

                                if (clickedSticker != null) {
                                    if (clickedSticker.isShown()) {
                                        if (lastUpDownTime != event.getDownTime() && this.clearFocus(false, false)) {
                                            invalidate();
                                        }
                                    } else if (!dragging && lastUpDownTime != event.getDownTime()) {
                                        removeStickerInternal(clickedSticker);
                                        invalidate();
                                    }
                                } else if (lastUpDownTime != event.getDownTime()) {
                                    // no sticker selected - clear focus
                                    PointF coord = toImageCoords(event.getX(), event.getY(), false);

                                    if (this.clearFocus(false, false)) {
                                        invalidate();
                                    }
                                }
                            }
                        }
                    }

                    skipNextTap = false;
                    resetTouchState();
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // The armed runnable fires once, on the first move more than 50 ms after the
                    // down of the same single-finger gesture.
                    if (pendingLongClick != null && singleTouch && longClickDownTime == event.getDownTime() && (event.getEventTime() - longClickDownTime) > 50) {
                        pendingLongClick.run();
                        stickerRectSnapshot.setEmpty();
                        pendingLongClick = null;
                    }

                    if (hasCurrentPoint()) {
                        PointF nextCurrent;
                        // The tracked point is the finger itself, the midpoint between the
                        // one-touch focus and the finger when the scale handle is held, or the
                        // midpoint of the first two fingers.
                        if (count == 1) {
                            if (scaleHandlePressed && oneTouchDetector.isActive()) {
                                nextCurrent = midpoint(oneTouchDetector.focus.x,
                                        oneTouchDetector.focus.y, event.getX(0), event.getY(0));
                            } else {
                                nextCurrent = new PointF(event.getX(), event.getY());
                            }
                        } else {
                            nextCurrent = midpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                        }

                        final float x1 = nextCurrent.x;
                        final float y1 = nextCurrent.y;

                        // Movement is measured in the focused sticker's coordinate space: a
                        // sticker with a clip uses the outer-margin matrix.
                        boolean custom = focusedSticker != null && focusedSticker.hasClip();

                        PointF point1 = toImageCoords(currentPoint.x, currentPoint.y, custom);
                        PointF point2 = toImageCoords(x1, y1, custom);

                        // Get the vector by mapping current touch.
                        PointF vector = new PointF(point2.x - point1.x, point2.y - point1.y);

                        if (focusedSticker != null) {
                            if (StickerState.Transformed.equals(focusedSticker.state)) {
                                if (dragSticker(vector.x, vector.y, event, getDisplayMatrix(focusedSticker.hasClip()))) {
                                    invalidate();
                                }
                            } else if (distanceFromDown(nextCurrent.x, nextCurrent.y) > touchSlop) {
                                // The non-short-circuit | makes both the drag and the switch to
                                // Transformed happen.
                                if (dragSticker(vector.x, vector.y, event, getDisplayMatrix(focusedSticker.hasClip()))
                                        | focusedSticker.setStickerState(StickerState.Transformed)) {
                                    invalidate();
                                }
                            }
                        } else {
                            if (dragging) {
                                translateBy(vector.x, vector.y);
                                invalidate();
                            } else if (distanceFromDown(nextCurrent.x, nextCurrent.y) > touchSlop) {
                                // once out of the touch slop
                                dragging = true;

                                translateBy(vector.x, vector.y);
                                invalidate();

                                // A pan ends single-touch handling for the rest of the gesture.
                                singleTouch = false;
                            }
                        }

                        // The next move measures its vector from this point.
                        setCurrentPoint(nextCurrent.x, nextCurrent.y);
                    }

                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    resetTouchState();
                    // On cancel, a moved sticker snaps its rotation and returns to Focused.
                    if (focusedSticker != null && focusedSticker.isShown()
                            && !StickerState.Focused.equals(focusedSticker.state)) {
                        startAnimator(focusedSticker.animateSnapRotation());
                        if (focusedSticker.setStickerState(StickerState.Focused)) {
                            invalidate();
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // With two fingers, their midpoint becomes the tracked point, so the midpoint
                    // on the next move does not jump.
                    if (count <= 2) {
                        updateCurrentMidpoint(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // count still includes the finger being lifted. Example: lifting index 1 of
                    // three leaves indices 0 and 2, lifting index 0 leaves 1 and 2, and lifting
                    // index 2 leaves 0 and 1.
                    if (count == 3) {
                        int pivotIndex = event.getActionIndex();
                        int midIndex1 = pivotIndex == 0 ? 1 : 0;
                        int midIndex2 = pivotIndex == 2 ? 1 : 2;
                        PointF center = midpoint(event.getX(midIndex1), event.getY(midIndex1),
                                event.getX(midIndex2), event.getY(midIndex2));
                        setDownPoint(center.x, center.y);

                        // the midpoint of the two remaining fingers becomes the down point
                    }

                    // With two fingers, the remaining finger becomes both the down point and the
                    // tracked point.
                    if (count == 2) {
                        if (event.getActionIndex() == 0) {
                            setDownPoint(event.getX(1), event.getY(1));
                        } else {
                            setDownPoint(event.getX(0), event.getY(0));
                        }
                    }

                    break;
                }
            }
        } else {
            // While a handle is pressed, moves are ignored and other events only redraw.
            if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                invalidate();
            }
        }

        return true;
    }

    private ValueAnimator createClipSnapAnimator(MotionEvent event) {
        // Applies only to a focused cropped sticker outside any clip. On a single-finger release
        // over a clip, a cropped sticker already in that clip moves into the dragged sticker's
        // previous clip, or takes its rect when there was none, and the dragged sticker animates
        // into a copy of the clip. Released elsewhere, it animates back to its previous clip;
        // otherwise null is returned.
        if (!hasClips()) {
            return null;
        }

        StickerDrawable activeSticker = getFocusedSticker();
        if (!(activeSticker instanceof CroppedImageStickerDrawable)
                || activeSticker.hasClip()) {
            return null;
        }

        if (singleTouch) {
            float[] point = {event.getX(), event.getY()};
            getInverseMatrix(true).mapPoints(point);

            for (Clip clip : clips) {
                if (clip.contains(point[0], point[1])) {
                    float x = event.getX();
                    float y = event.getY();
                    StickerDrawable hoveredSticker = null;
                    if (!stickers.isEmpty()) {
                        // Picks the first clipped, focusable sticker under the finger, in
                        // ascending order.
                        for (StickerDrawable sticker : stickers) {
                            if (sticker.hasClip() && sticker.isFocusable()
                                    && sticker.containsPoint(x, y, getDisplayMatrix(sticker.hasClip()))) {
                                hoveredSticker = sticker;
                                break;
                            }
                        }
                    }

                    if (hoveredSticker == activeSticker && activeSticker.hasClip()) {
                        return null;
                    }

                    if (hoveredSticker instanceof CroppedImageStickerDrawable
                            && hoveredSticker != activeSticker) {
                        if (activeSticker.hasClip()) {
                            hoveredSticker.applyClip(activeSticker.clip);
                        } else if (activeSticker.previousClip != null) {
                            hoveredSticker.applyClip(activeSticker.previousClip);
                        } else {
                            hoveredSticker.setClip((Clip) null);
                            hoveredSticker.setRect(activeSticker.getRect());
                        }
                    }

                    ValueAnimator animator = activeSticker.animateToClip(clip.clone());
                    invalidate();

                    return animator;
                }
            }
        }

        if (!activeSticker.hasClip() && activeSticker.previousClip != null) {
            ValueAnimator animator = activeSticker.animateToClip(activeSticker.previousClip);
            invalidate();
            return animator;
        }

        return null;
    }

    public final void startAnimator(ValueAnimator animator) {
        // null is ignored. Only the most recent animator is tracked; an earlier one keeps running
        // untracked.
        if (animator != null) {
            animator.addUpdateListener(animatorUpdateListener);
            animator.start();
            currentAnimator = animator;
        }
    }

    public final void finishAnimator() {
        // Jumps the tracked animator to its end; its update listeners are removed first, so none
        // of them sees the final value.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.removeAllUpdateListeners();
            currentAnimator.end();
            currentAnimator = null;
        }
    }

    private void cancelAnimator() {
        // Stops the tracked animator where it is, removing its update listeners first.
        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.removeAllUpdateListeners();
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    @Override
    public final boolean onGestureBegin(IBCScaleAndRotateGestureDetector detector) {
        // Only a two-finger gesture marks the focused sticker Transformed; a one-touch gesture
        // leaves its state as it is. Always returns true.
        if (!stickersInteractive || focusedSticker == null) {
            return true;
        }

        if (!(detector instanceof OneTouchScaleAndRotateGestureDetector)) {
            if (!focusedSticker.setStickerState(StickerState.Transformed)) {
                return true;
            }
        }

        invalidate();
        return true;
    }

    @Override
    public final boolean onGestureUpdate(IBCScaleAndRotateGestureDetector detector) {
        float scale = detector.getScaleFactor();

        // Without a focused interactive sticker, the gesture zooms the background around its focus
        // converted to unit image coordinates, and the clamp uses the same pivot. Otherwise it
        // scales and rotates the focused sticker around the focus, in that sticker's coordinate
        // space.
        if (!stickersInteractive || focusedSticker == null) {
            detector.getRotation();

            PointF point = toImageCoords(detector.getFocusX(), detector.getFocusY(), false);
            float px = point.x;
            float py = point.y;
            zoomMatrix.postScale(scale, scale, px, py);
            updateZoomMatrix(px, py);
            updateZoomValues();
            invalidate();
        } else {
            boolean singlePivotOneTouchMode = detector instanceof OneTouchScaleAndRotateGestureDetector;

            PointF point = toImageCoords(detector.getFocusX(), detector.getFocusY(), focusedSticker.hasClip());
            float px = point.x;
            float py = point.y;

            float angle = (float) detector.getRotation();

            boolean changed = focusedSticker.scaleAround(scale, px, py, singlePivotOneTouchMode);
            // Rotation is always applied, and the view redraws when either the scale or the
            // rotation changed.
            if (focusedSticker.rotateAround(angle, px, py, singlePivotOneTouchMode) | changed) {
                invalidate();
            }
        }

        return true;
    }

    final boolean stopFling() {
        // Returns whether a fling was running.
        if (fling != null) {
            fling.cancel();
            fling = null;
            return true;
        }

        return false;
    }

    boolean startFling(float velocityX, float velocityY) {
        // Works in scroll offsets: startX is how far the image's left edge lies past the view's,
        // and maxX is how much wider the image is. Example: a 2000 px wide image in a 1000 px view
        // with its left edge at -300 gives startX 300 and maxX 1000. Velocities are negated
        // because the offset grows as the content moves left.
        stopFling();
        RectF rect = new RectF();
        getDisplayMatrix(false).mapRect(rect, UNIT_RECT);

        int maxX = (int) (rect.width() - viewSize.x);
        int startX;
        if (maxX > 0) {
            startX = (int) -rect.left;
        } else {
            startX = 0;
            maxX = 0;
        }

        int maxY = (int) (rect.height() - viewSize.y);
        int startY;
        if (maxY > 0) {
            startY = (int) -rect.top;
        } else {
            startY = 0;
            maxY = 0;
        }

        // nothing to scroll in the fling direction
        if ((velocityX < 0 ? startX >= maxX : startX <= 0) && (velocityY < 0 ? startY >= maxY : startY <= 0)) {
            // Nothing scrolls when, on both axes, the offset is already at the limit the fling is
            // heading toward.
            return false;
        }

        fling = new StickersImageView.Fling(this, context, startX, startY, maxX, maxY, (int) -velocityX, (int) -velocityY);
        // Fling posts itself again each frame until its scroller stops.
        postOnNextFrame(fling);
        return true;
    }

    @TargetApi(16)
    private void postOnNextFrame(Runnable action) {
        // Before API 16, the action runs after a 16 ms delay instead of on the next animation
        // frame.
        if (Build.VERSION.SDK_INT >= 16) {
            postOnAnimation(action);
        } else {
            postDelayed(action, 16);
        }
    }

    public int getStickersCount() {
        return stickers.size();
    }

    public int getImageStickersCount() {
        int counter = 0;
        final Iterator<StickerDrawable> iterator = getStickers().descendingIterator();
        while (iterator.hasNext()) {
            StickerDrawable next = iterator.next();
            if (next instanceof ImageStickerDrawable) {
                counter++;
            }
        }
        return counter;
    }

    static boolean isSeparated(float coord1, float coord2) {
        // True when coord1 exceeds coord2 by more than 0.04. Used as isSeparated(a.end, b.start)
        // && isSeparated(b.end, a.start), it tests that two ranges overlap by more than 0.04; for
        // example 0.2 to 0.5 and 0.45 to 0.9 overlap by 0.05 and pass.
        return (coord1 - coord2) > 0.04f;
    }

    public interface OnZoomChangeListener {
    }

    public static class OnLongClickGestureDetector {
        /**
         * handleDown sets it once per gesture; while it is set, handleTouch feeds nothing to the
         * detector until the next down.
         */
        private boolean handled;
        private final GestureDetectorCompat gestureDetector;
        private final StickersImageView.OnLongClickGestureListener listener;

        public OnLongClickGestureDetector(Context context, StickersImageView.OnLongClickGestureListener listener) {
            super();
            this.handled = false;
            this.gestureDetector = new GestureDetectorCompat(context, listener);
            this.listener = listener;
        }

        /**
         * After a consumed long press, every event is swallowed with true until up, cancel or outside
         * clears the flag. Otherwise this returns false.
         */
        public final boolean handleTouch(MotionEvent event) {
            if(this.listener.longPressed) {
                int action = event.getAction();
                if(action != MotionEvent.ACTION_UP) {
                    switch(action) {
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            break;
                        default:
                            return true;
                    }
                }

                this.listener.longPressed = false;
                return true;
            }

            // Once handled is set, the detector sees nothing until the next down clears it.
            if(!this.handled) {
                this.gestureDetector.onTouchEvent(event);
            }
            else if(event.getAction() == MotionEvent.ACTION_DOWN) {
                this.handled = false;
                this.gestureDetector.onTouchEvent(event);
            }

            return false;
        }

        /**
         * Runs at most once per gesture. handled is set after the call, so the cancel copy reaches
         * the detector, and the copy is recycled even if handleTouch throws.
         */
        public final void handleDown(MotionEvent event) {
            if(this.handled) {
                return;
            }

            MotionEvent downEvent = Utils.copyMotionEventAsCancel(event);
            try {
                this.handleTouch(downEvent);
            }
            finally {
                this.handled = true;
                downEvent.recycle();
            }
        }
    }

    public static class OnLongClickGestureListener extends GestureDetector.SimpleOnGestureListener {
        View.OnLongClickListener longClickListener;
        final StickersImageView view;
        boolean longPressed;

        public OnLongClickGestureListener(StickersImageView view) {
            super();
            this.view = view;
            this.longPressed = false;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            if(this.longClickListener != null) {
                // longPressed becomes true only when the listener consumed the click; the view
                // then drops its touch state, and the detector swallows the rest of the gesture.
                this.longPressed = this.longClickListener.onLongClick(view);
                if(this.longPressed) {
                    view.resetTouchState();
                }
            }
        }
    }

    public interface OnImagePaddingChangeListener {
        void onPaddingChanged(View view, RectF padding);
    }

    static class EditClipControls {
        /**
         * One Control per inner clip edge, all sharing the two drawables; points is a two-element
         * scratch array that onTouchEvent fills with a handle centre.
         */
        ArrayList<StickersImageView.EditClipControls.Control> controls;
        Drawable moveDrawable;
        Drawable pressedDrawable;
        final float[] points;

        public EditClipControls(Resources resources) {
            super();
            this.controls = new ArrayList<>();
            this.points = new float[2];
            this.moveDrawable = resources.getDrawable(R.drawable.stckr_move_control_rotated);
            this.pressedDrawable = resources.getDrawable(R.drawable.stckr_move_control_pressed_rotated);
        }

        static void access$2200(StickersImageView.EditClipControls editControls, ArrayList clips) {
            // Rebuilds controls from the given clips: one per edge that is not on the frame
            // border, each stretched over neighbouring clips on its line, then duplicates merged.
            // Example: a left half split into two clips beside one full-height right clip; both
            // RIGHT controls at x 0.5 and the right clip's LEFT control grow to span 0 to 1, and
            // the two RIGHT controls merge into one.
            editControls.controls.clear();
            for (Clip clip : (ArrayList<Clip>) clips) {
                RectF clipBounds = clip.getBounds();
                StickersImageView.EditClipControls.Control.addControls(editControls.controls, clipBounds, editControls.moveDrawable, editControls.pressedDrawable);
            }
            // Stretches each control over neighbouring clips that share its edge; the scan restarts whenever the span grows.
            for (StickersImageView.EditClipControls.Control control : editControls.controls) {
                // The search window is fixed from the control's starting centre, even as the span
                // grows.
                float minX = control.bounds.centerX() - 0.04F;
                float maxX = control.bounds.centerX() + 0.04F;
                float minY = control.bounds.centerY() - 0.04F;
                float maxY = control.bounds.centerY() + 0.04F;
                // span aliases control.bounds, so growing span changes the control itself.
                RectF span = control.bounds;
                // Stays 0 until the first match, then is fixed. CLIP_HORIZONTAL means a vertical line
                // that grows top/bottom; CLIP_VERTICAL means a horizontal line that grows left/right.
                int orientation = 0;
                for (int index = 0; index < clips.size(); index++) {
                    RectF bounds = ((Clip) clips.get(index)).getBounds();
                    int edge;
                    matched: {
                        if (bounds.left != 0.0F && bounds.left > minX && bounds.left < maxX && orientation != Gravity.CLIP_VERTICAL
                                && StickersImageView.isSeparated(span.bottom, bounds.top) && StickersImageView.isSeparated(bounds.bottom, span.top)) {
                            edge = Gravity.LEFT;
                        } else if (bounds.right != 1.0F && bounds.right > minX && bounds.right < maxX && orientation != Gravity.CLIP_VERTICAL
                                && StickersImageView.isSeparated(span.bottom, bounds.top) && StickersImageView.isSeparated(bounds.bottom, span.top)) {
                            edge = Gravity.RIGHT;
                        } else {
                            if (bounds.top != 0.0F && bounds.top > minY && bounds.top < maxY && orientation != Gravity.CLIP_HORIZONTAL) {
                                edge = Gravity.TOP;
                                if (StickersImageView.isSeparated(span.right, bounds.left) && StickersImageView.isSeparated(bounds.right, span.left)) {
                                    break matched;
                                }
                            }
                            // No left or right match and no overlapping top match: try the bottom
                            // edge, or skip this clip.
                            if (bounds.bottom == 1.0F || !(bounds.bottom > minY) || !(bounds.bottom < maxY) || orientation == Gravity.CLIP_HORIZONTAL) {
                                continue;
                            }
                            edge = Gravity.BOTTOM;
                            if (!StickersImageView.isSeparated(span.right, bounds.left) || !StickersImageView.isSeparated(bounds.right, span.left)) {
                                continue;
                            }
                        }
                    }
                    if (orientation == 0) {
                        if (edge != Gravity.LEFT && edge != Gravity.RIGHT) {
                            orientation = Gravity.CLIP_VERTICAL;
                        } else {
                            orientation = Gravity.CLIP_HORIZONTAL;
                        }
                    }
                    if (orientation == Gravity.CLIP_HORIZONTAL) {
                        if (!(bounds.top < span.top) && !(bounds.bottom > span.bottom)) {
                            continue;
                        }
                        span.top = Math.min(span.top, bounds.top);
                        span.bottom = Math.max(span.bottom, bounds.bottom);
                    } else {
                        if (!(bounds.left < span.left) && !(bounds.right > span.right)) {
                            continue;
                        }
                        span.left = Math.min(span.left, bounds.left);
                        span.right = Math.max(span.right, bounds.right);
                    }
                    // Restarts the scan after growth, since a larger span can reach clips that did
                    // not overlap it before.
                    index = -1;
                }
            }
            // Merging relies on Control.equals, which compares edge and bounds; the HashSet does
            // not keep list order.
            HashSet<StickersImageView.EditClipControls.Control> uniqueControls = new HashSet<>();
            uniqueControls.addAll(editControls.controls);
            editControls.controls.clear();
            editControls.controls.addAll(uniqueControls);
        }

        static class Control {
            /**
             * Offset of a handle from its line per unit of clip margin, in unit coordinates.
             */
            private static float marginScale = 0.038f;
            public RectF bounds = new RectF();
            /**
             * Per-control scratch rect; computeRect returns it when it is passed as the input
             * rect.
             */
            RectF scratch;
            public int edge;
            private Drawable normalDrawable;
            private Drawable pressedDrawable;
            private int state;

            private Control(int edge, float x, float y, Drawable drawable, Drawable pressedDrawable, int state) {
                this.scratch = new RectF();
                this.edge = edge;
                // bounds starts as a single point on the edge line; EditClipControls stretches it
                // afterwards.
                this.bounds.set(x, y, x, y);
                this.normalDrawable = drawable;
                this.pressedDrawable = pressedDrawable;
                this.state = 0;
            }

            @Override
            public boolean equals(Object o) {
                boolean equal = true;
                if(this == o) {
                    return equal;
                }

                if(!(o instanceof StickersImageView.EditClipControls.Control)) {
                    equal = false;
                    return equal;
                }

                StickersImageView.EditClipControls.Control control = (StickersImageView.EditClipControls.Control)o;
                // Two controls are equal when their edges match and their bounds are equal
                // according to Utils.areRectsEqual.
                if(this.edge != control.edge) {
                    equal = false;
                    return equal;
                }

                if(this.bounds != null) {
                    if(!Utils.areRectsEqual(this.bounds, control.bounds)) {
                        equal = false;
                        return equal;
                    }
                }
                else if(control.bounds != null) {
                    equal = false;
                }

                return equal;
            }

            @Override
            public int hashCode() {
                int hashCode;
                if(this.bounds != null) {
                    hashCode = this.bounds.hashCode();
                }
                else {
                    hashCode = 0;
                }

                // Combines the edge with RectF.hashCode of bounds, which the HashSet uses when
                // merging controls.
                return this.edge * 31 + hashCode;
            }

            public static void addControls(ArrayList<StickersImageView.EditClipControls.Control> controls, RectF clipRect, Drawable normalDrawable, Drawable pressedDrawable) {
                // Adds a control at the midpoint of each edge that lies strictly inside the unit
                // square; a clip covering the whole frame adds none.
                if(clipRect.left > 0) {
                    controls.add(new Control(Gravity.LEFT, clipRect.left, clipRect.centerY(), normalDrawable, pressedDrawable, 0));
                }

                if(clipRect.right < 1) {
                    controls.add(new Control(Gravity.RIGHT, clipRect.right, clipRect.centerY(), normalDrawable, pressedDrawable, 0));
                }

                if(clipRect.top > 0) {
                    controls.add(new Control(Gravity.TOP, clipRect.centerX(), clipRect.top, normalDrawable, pressedDrawable, 0));
                }

                if(clipRect.bottom < 1) {
                    controls.add(new Control(Gravity.BOTTOM, clipRect.centerX(), clipRect.bottom, normalDrawable, pressedDrawable, 0));
                }
            }

            final Drawable getDrawable(boolean pressed) {
                Drawable drawable;
                if(pressed) {
                    drawable = this.pressedDrawable;
                }
                else {
                    drawable = this.normalDrawable;
                }

                // Both drawables are shared by every control, so the level for this control's
                // orientation is set on each call, right before use.
                int level = 2500;
                if(this.edge == Gravity.LEFT || this.edge == Gravity.RIGHT) {
                    level = 1;
                }

                drawable.setLevel(level);
                return drawable;
            }

            private int getDrawableWidth(boolean pressed) {
                return this.getDrawable(pressed).getIntrinsicWidth();
            }

            private int getDrawableHeight(boolean pressed) {
                return this.getDrawable(pressed).getIntrinsicHeight();
            }

            final RectF computeRect(Matrix zoomMatrix, RectF input, boolean pressed, boolean drawVertical, ClipParams clipParams) {
                // Builds the handle rect in view pixels around the mapped edge midpoint. With
                // drawVertical true it uses the drawable's intrinsic size; with false, its side
                // along the edge spans the whole mapped edge, so a touch anywhere on the line
                // hits. The rect then moves inward by marginScale times the clip margin, mapped to
                // pixels: right for LEFT, left for RIGHT, down for TOP and up for BOTTOM.
                float margin = marginScale;
                this.scratch.set(0, 0, margin * ((float)clipParams.getMargin()), margin * ((float)clipParams.getMargin()));
                zoomMatrix.mapRect(this.scratch);
                float offset_x = this.scratch.width();
                float offset_y = this.scratch.height();
                this.scratch.set(this.bounds);
                zoomMatrix.mapRect(this.scratch);
                float x = this.scratch.centerX();
                float y = this.scratch.centerY();
                boolean horizontal = this.edge == Gravity.LEFT || this.edge == Gravity.RIGHT;
                float left = (!drawVertical && !horizontal ? this.scratch.width() : this.getDrawableWidth(pressed)) / 2f;
                float top = (!drawVertical && horizontal ? this.scratch.height() : this.getDrawableHeight(pressed)) / 2f;
                input.set(-left, -top, left, top);
                input.offset(x, y);
                float dx = 0.0f;
                if(this.edge == Gravity.LEFT) {
                    dx = offset_x;
                }
                else if(this.edge == Gravity.RIGHT) {
                    dx = -offset_x;
                }

                float dy = 0.0f;
                if(this.edge == Gravity.TOP) {
                    dy = offset_y;
                }
                else if(this.edge == Gravity.BOTTOM) {
                    dy = -offset_y;
                }

                input.offset(dx, dy);
                return input;
            }
        }
    }

    public interface OnStickerStateChangeListener {
        void onSelectionCleared();

        void onStickerDeleted(StickerDrawable sticker, boolean flag);

        void onStickerDoubleTap(MotionEvent event);

        void onStickerSelected(StickerDrawable sticker);

        void onStickerStateChanged(StickerDrawable sticker, boolean flag);
    }

    static class Fling implements Runnable {
        /**
         * Runnable that steps a Scroller once per frame and turns each scroll delta into a pan of
         * the image.
         */
        final StickersImageView view;
        private int lastX;
        private int lastY;
        private Scroller scroller;

        public Fling(StickersImageView view, Context context, int startX, int startY, int maxX, int maxY, int velocityX, int velocityY) {
            this.view = view;
            this.lastX = 0;
            this.lastY = 0;
            this.scroller = new Scroller(context);
            this.scroller.fling(startX, startY, velocityX, velocityY, 0, maxX, 0, maxY);
            // Starting from the start offsets makes the first step a delta from where the fling
            // began.
            this.lastX = startX;
            this.lastY = startY;
        }

        public final void cancel() {
            if(this.scroller != null) {
                this.scroller.forceFinished(true);
            }
        }

        @Override
        public void run() {
            // A finished scroller ends the loop, and Fling is not posted again.
            if(this.scroller.isFinished()) {
                this.scroller = null;
            }
            else if(this.scroller.computeScrollOffset()) {
                float prevX = ((float)this.lastX);
                float prevY = ((float)this.lastY);
                this.lastX = this.scroller.getCurrX();
                this.lastY = this.scroller.getCurrY();
                // The offsets are mapped through the inverse display matrix into unit coordinates,
                // and subtracting the current from the previous offset turns a growing offset into
                // a leftward or upward pan.
                float[] pts = new float[]{prevX, prevY, ((float)this.lastX), ((float)this.lastY)};
                this.view.inverseMatrix.mapPoints(pts);
                float dx = pts[0] - pts[2];
                float dy = pts[1] - pts[3];
                this.view.translateBy(dx, dy);
                this.view.invalidate();
                this.view.postOnNextFrame(this);
            }
        }
    }

    static class EditCell {
        /**
         * The smallest cell size along the edited axis, in unit coordinates: 0.09, or 100 divided
         * by DisplayDimension.shorterSide when that is larger, for example 0.1 when shorterSide is
         * 1000.
         */
        final float minSize = Math.max(0.09f, 100f / DisplayDimension.shorterSide);
        public StickerDrawable drawable;
        public RectF rect;
        // One of Gravity.LEFT, RIGHT, TOP and BOTTOM.
        public int edge;

        EditCell(StickerDrawable stickerDrawable, RectF newClip, int closestEdge, byte marker) {
            this(stickerDrawable, newClip, closestEdge);
        }

        private EditCell(StickerDrawable stickerDrawable, RectF newClip, int closestEdge) {
            this.drawable = stickerDrawable;
            this.rect = newClip;
            this.edge = closestEdge;
        }

        public final void setEdge(float newX, float newY) {
            // Only the coordinate for the cell's own edge is used, and the changed rect goes to
            // the sticker's editClip on every call.
            if(this.edge == Gravity.LEFT) {
                this.rect.left = newX;
            }
            else if(this.edge == Gravity.RIGHT) {
                this.rect.right = newX;
            }
            else if(this.edge == Gravity.TOP) {
                this.rect.top = newY;
            }
            else if(this.edge == Gravity.BOTTOM) {
                this.rect.bottom = newY;
            }

            this.drawable.editClip(this.rect);
        }
    }
}
