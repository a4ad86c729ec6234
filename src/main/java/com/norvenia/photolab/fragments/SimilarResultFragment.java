/*
 * Shows the source photo as a large preview above a staggered grid of similar compositions, and
 * lets the user tap a composition to start processing it. The preview is loaded with Glide and
 * cropped by the first CropNRotateModel. A square card in the top-right corner morphs between a
 * small collapsed thumbnail (fraction 0) and the full preview (fraction 1), driven by one reusable
 * ValueAnimator. Results arrive through setResult, and updateContent fills the grid from them. The
 * activity's enter transition is postponed in onCreate and resumed only once the preview loads,
 * fails, or the fragment is destroyed.
 */
package com.norvenia.photolab.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.EmbeddedRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.AdCellFetcher;
import com.norvenia.photolab.ads.AdCellHolder;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.controls.EmptyRecyclerView;
import com.norvenia.photolab.controls.recycler.FixStaggeredGridLayoutManager;
import com.norvenia.photolab.controls.tutorial.FeedStartTutorialLayout;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.DocModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.UltrafastActionBlocker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the Glide listener for the preview image and as the grid adapter's per-cell image-loaded
 * callback.
 */
public class SimilarResultFragment extends ToolbarFragment implements RequestListener, TypedContentAdapter.OnImageLoadedCallback {

    public static final String TAG = Utils.getTag(SimilarResultFragment.class);

    private StaggeredGridLayoutManager layoutManager;
    EmbeddedRecyclerViewAdapter embeddedAdapter;
    TypedContentAdapter contentAdapter;
    EmptyRecyclerView recyclerView;

    /**
     * Only the first model drives the preview and sourceId, but the whole array is passed on when
     * a composition is started.
     */
    CropNRotateModel[] models;
    String sourceId;

    /**
     * Kept across recreation, replaced with a fresh id on first creation, and replaced again on
     * every startResult.
     */
    @State
    protected double mSessionId;
    @State
    protected TemplateModel mTemplate;
    @State
    protected AdType mAdType;

    /**
     * Stays null until setResult is called; while it is null, the progress view shows and
     * setPreviewCollapsed refuses every change.
     */
    ProcessingSimilarResultEvent result;

    /**
     * Throttles grid taps so that a rapid double tap cannot open two results.
     */
    final UltrafastActionBlocker blocker = new UltrafastActionBlocker();

    /**
     * Saved in state so the fall-down layout animation, and the collapse it triggers, run only
     * once even across recreation.
     */
    @State
    protected boolean mAnimated;
    /**
     * False means expanded (animator fraction 1); true means collapsed to the corner card
     * (fraction 0).
     */
    @State
    protected boolean mPreviewCollapsed;

    private View previewOverlay;
    private View emptyView;
    private View progressView;
    /**
     * Created on the first toggle and reused for every later one, so reversing mid-flight can
     * resume from the current value.
     */
    private ValueAnimator animator;
    /**
     * Non-null while the tutorial popup is showing, which stops showTutorial from opening a second
     * one.
     */
    PopupWindow popup;

    /**
     * Delay taken from settings by updateContent. onImageLoaded schedules the reveal and resets it
     * to 0, so later cell loads do nothing until updateContent sets it again.
     */
    private int showOriginalsSeconds;
    private boolean imageLoaded;
    /**
     * Makes similarShown analytics fire at most once per fragment instance, even though
     * updateContent runs many times.
     */
    private boolean analyticsSent;

    /**
     * True only between postponing the enter transition in onCreate and starting it in
     * releaseOrientationLock.
     */
    private boolean pendingLock = false;

    /**
     * The template, models and ad type are read back from these argument keys in onViewCreated.
     */
    public static SimilarResultFragment newInstance(double sessionId, TemplateModel template,
                                                    CropNRotateModel[] models, AdType adType) {
        SimilarResultFragment fragment = new SimilarResultFragment();
        Bundle args = new Bundle();
        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelableArray(CropNRotateModel.TAG, models);
        args.putParcelable(AdType.EXTRA, adType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts the activity's postponed enter transition if onCreate postponed it, then clears the
     * flag so it starts only once. Called on preview success, preview failure and onDestroy.
     */
    final void releaseOrientationLock() {
        if (Utils.isDead(this)) {
            return;
        }

        if (pendingLock) {
            ActivityCompat.startPostponedEnterTransition(getActivity());
            pendingLock = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Postpones only on first creation and only where transitions are supported, so the
        // transition waits until the preview bitmap is in place.
        if (savedInstanceState == null && Utils.isTransitionSupported()) {
            pendingLock = true;
            ActivityCompat.postponeEnterTransition(getActivity());
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the tutorial so its window does not outlive the fragment.
        if (popup != null) {
            popup.dismiss();
        }
        super.onDestroy();
        releaseOrientationLock();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_similar_result, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments the view gets no adapter or listeners. progressView also stays null,
        // so updateContent then returns immediately.
        if (arguments == null) {
            return;
        }

        Context context = getContext();

        // A restored instance keeps its @State session id; a fresh one gets a new id.
        mSessionId = savedInstanceState == null ? BaseEvent.newSessionId() : mSessionId;
        mTemplate = arguments.getParcelable(TemplateModel.EXTRA);
        models = Utils.getTypedArray(arguments, CropNRotateModel.TAG, CropNRotateModel[].class);
        mAdType = !Utils.ensureUnlockedInApp(getContext())
                ? null
                : (AdType) arguments.getParcelable(AdType.EXTRA);

        // Returning here also leaves progressView null, so later updateContent calls do nothing.
        if (Utils.isEmpty(models)) {
            return;
        }

        CropNRotateModel model = models[0];
        sourceId = model.uriPair.getLocalIdentifier(context);

        previewOverlay = view.findViewById(R.id.clickableOverlay);
        emptyView = view.findViewById(R.id.empty);
        progressView = view.findViewById(android.R.id.progress);

        Resources res = getContext().getResources();

        recyclerView = view.findViewById(android.R.id.list);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        final int padding = res.getDimensionPixelOffset(R.dimen.mix_new_cell_padding);
        final int cols = res.getInteger(R.integer.mix_col_num);
        // Each column is wide enough to hold the screen plus the outer padding on both sides. For
        // example, width 1080, padding 8 and 2 columns give ceil(1096 / 2) = 548 px.
        int colWidth = (int) Math.ceil((float) (screenWidth + 2 * padding) / cols);

        FrameLayout widgetFrame = view.findViewById(android.R.id.widget_frame);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) widgetFrame.getLayoutParams();
        // The frame is widened past both screen edges so the outer cell padding falls off-screen.
        // With the numbers above, the right margin is -(1096 - 1080 - 8) = -8 px and the left
        // margin is -8 px.
        int rightMargin = -(colWidth * cols - screenWidth - padding);
        layoutParams.setMargins(-padding, 0, rightMargin, 0);
        widgetFrame.setLayoutParams(layoutParams);

        // Uses a vertical staggered grid with cols spans, matching colWidth.
        layoutManager = new FixStaggeredGridLayoutManager(cols);
        recyclerView.setLayoutManager(layoutManager);
        // Pads every cell by the same amount on all sides, so neighbouring cells sit 2 × padding
        // apart. The outer padding is what the negative frame margins push off-screen.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(padding, padding, padding, padding);
            }
        });

        // Starting to drag the grid collapses an expanded preview; before a result arrives this
        // has no effect.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && !Utils.isDead(SimilarResultFragment.this)) {
                    setPreviewCollapsed(true);
                }
            }
        });

        // The column width over the screen height minus 82 dp, passed to the adapter as its
        // minimum aspect ratio for cells.
        float minAhRatio = (float) colWidth / (screenHeight - Utils.dpToPx(82));
        final int adapterId = FeedFragment.FeedType.SIMILAR.getAdapterId();
        AdCellFetcher adCellFetcher = AdCellFetcher.getOrCreateInstance(context);
        // The fetcher is shared, so this points its current position at the similar feed's adapter
        // id.
        adCellFetcher.currentPosition = adapterId;

        contentAdapter = new TypedContentAdapter(context, colWidth, adCellFetcher, adapterId, minAhRatio, AdCellHolder.Layout.COMBO);
        contentAdapter.setHasStableIds(true);
        contentAdapter.imageLoadedCallback = this;
        contentAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                // The guards run in order (fragment alive, adapter present, valid position,
                // throttle, click block, preview collapse). A tap that fails any of them does
                // nothing.
                if (Utils.isDead(SimilarResultFragment.this)) return;

                EmbeddedRecyclerViewAdapter adapter = embeddedAdapter;
                if (adapter == null) return;

                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION || !adapter.isValidPosition(position)) return;

                if (!blocker.isAllowed()) return;

                if (isClickBlocked()) return;
                // While the preview is expanded, a tap only collapses it
                if (setPreviewCollapsed(true)) {
                    return;
                }

                // Converts the global position to a position inside contentAdapter and ignores
                // rows that belong to any other group.
                GroupRecyclerViewAdapter.PositionInfo pi = adapter.getPositionInfo(position);
                if (pi == null || pi.adapter != contentAdapter || pi.positionInGroup < 0) {
                    return;
                }
                final int adapterPos = pi.positionInGroup;

                final FragmentActivity activity = getActivity();
                // Ad cells open the pro banner instead of a composition.
                if (holder instanceof TypedContentAdapter.AdItemHolder
                        || holder instanceof TypedContentAdapter.AdScrollItemHolder) {
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).openProBanner("native_cell");
                        lastClickTime = SystemClock.elapsedRealtime();
                    }
                    return;
                }

                TypedContent content = (TypedContent) contentAdapter.getItem(adapterPos);
                if (content instanceof LinkModel && activity instanceof BaseActivity) {
                    ((LinkModel) content).onClick((BaseActivity) activity, SimilarResultFragment.this);
                } else if (content instanceof DocModel) {
                    CompositionAPI.Doc doc = ((DocModel) content).doc;
                    // Ignores deleted docs and cells whose image has not finished loading. The
                    // cast assumes every DocModel row is bound to an FxDocItemHolder.
                    if (doc.markDeleted || !((TypedContentAdapter.FxDocItemHolder) holder).loaded) {
                        return;
                    }

                    // The offset is the tapped doc's index among docs only, skipping links and
                    // ads. For example, items [Doc, Link, Ad, Doc, Doc(tapped at 4)] give offset
                    // 2.
                    int offset = 0;
                    for (int i = 0; i < adapterPos; i++) {
                        if (contentAdapter.getItem(i) instanceof DocModel) {
                            offset++;
                        }
                    }

                    CompositionModel composition = new CompositionModel(activity,
                            doc, "similar", sourceId, offset);
                    AnalyticsEvent.compositionTapped(activity,
                            composition.getAnalyticId(), offset, "similar", sourceId);

                    // The result starts from the dialog's positive button only when show() reports
                    // that the dialog was shown. Otherwise execution falls through and starts it
                    // directly below.
                    if (composition.hasNationsWarning()) {
                        NationsWarningDialogFragment.Callback callback = new NationsWarningDialogFragment.Callback() {
                            @Override
                            public final void onButtonClicked(int id) {
                                if (Utils.isDead(SimilarResultFragment.this)) {
                                    return;
                                }

                                if (id == Dialog.BUTTON_POSITIVE) {
                                    startResult(composition);
                                    lastClickTime = SystemClock.elapsedRealtime();
                                    refreshExpiredAds(context);
                                }
                            }

                            @Override
                            public final void onCancelled() {

                            }
                        };
                        if (NationsWarningDialogFragment.show(activity, composition.id, true, callback)) {
                            return;
                        }
                    }

                    // Records the click time and refreshes expired ads after every launch,
                    // matching the dialog path.
                    startResult(composition);
                    lastClickTime = SystemClock.elapsedRealtime();
                    refreshExpiredAds(context);
                }
            }
        });

        ArrayList<GroupAdapter> adapters = new ArrayList<>(1);
        adapters.add(contentAdapter);
        embeddedAdapter = new EmbeddedRecyclerViewAdapter(adapters);
        embeddedAdapter.setHasStableIds(true);

        recyclerView.setAdapter(embeddedAdapter);
        // Clears the Glide request of a recycled doc cell, so an in-flight load cannot land in the
        // reused view.
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (!(holder instanceof TypedContentAdapter.FxDocItemHolder)) {
                    return;
                }
                TypedContentAdapter.FxDocItemHolder imageHolder = (TypedContentAdapter.FxDocItemHolder) holder;
                Glide.with(SimilarResultFragment.this).clear(imageHolder.image);
            }
        });

        ImageUriPair uriPair = model.uriPair;
        CropNRotateBase cropNRotate = model.cropNRotate;
        Resources resources = context.getResources();

        int progress = resources.getDimensionPixelOffset(R.dimen.similar_result_progress_height);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int topDecorHeight = (resources.getDimensionPixelOffset(R.dimen.status_bar_height)
                + resources.getDimensionPixelOffset(R.dimen.toolbar_height));
        int availableHeight = (displayMetrics.heightPixels - topDecorHeight - progress);
        // A missing crop counts as a square image.
        float aspect = cropNRotate == null ? 1f : cropNRotate.aspect;
        final ImageView imageView = view.findViewById(android.R.id.primary);

        ProgressBar progressBar = view.findViewById(R.id.progressBar);
        ResultProgressFragment.tintProgressBar(context, progressBar);
        // The cast applies before the division, so this is half the integer preview height. For
        // example, width 1080, aspect 0.75 and availableHeight 1800 give min(1800, 1440) / 2 =
        // 720. The progress and empty views are pushed down to this line.
        int imageViewHeight = (int) Math.min(availableHeight, (width / aspect)) / 2;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) progressView.getLayoutParams();
        marginLayoutParams.topMargin = imageViewHeight;
        progressView.setLayoutParams(marginLayoutParams);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) emptyView.getLayoutParams();
        marginLayoutParams.topMargin = imageViewHeight;
        emptyView.setLayoutParams(marginLayoutParams);

        final CardView cardView = view.findViewById(R.id.preview_overlay_button);
        //noinspection UnnecessaryLocalVariable
        final ImageView imageViewTmp = imageView;
        // Loads the source as a bitmap through the crop transform. Success and failure come back
        // to onResourceReady and onLoadFailed on this fragment.
        GlideUtils.withDefaults(context, Glide.with(this)
                        .asBitmap()
                        .load(GlideUtils.toLoadModel(uriPair.source.uri)))
                .transform(new Crop(cropNRotate, true))
                .listener(this)
                .into(imageViewTmp);

        final int width_heightTmp = PhotoChooserImageFragment.getCellSize(cardView);

        ViewGroup.LayoutParams lp = cardView.getLayoutParams();
        // && binds tighter than ||, so a height mismatch alone is enough to resize the card to a
        // square of the cell size.
        if (lp != null && (width_heightTmp > 0 && lp.width != width_heightTmp || lp.height != width_heightTmp)) {
            lp.height = width_heightTmp;
            lp.width = width_heightTmp;
            cardView.setLayoutParams(lp);
        }

        // Maps a fraction onto the card. The card's untransformed bounds are taken as targetRect,
        // the top-right square. At 1 it is scaled and translated onto previewRect, the centered
        // image area plus a 1 dp border.
        updateListener = new FloatAnimatorUpdateListener() {
            final RectF previewRect = new RectF();
            final RectF targetRect = new RectF(-1, -1, -1, -1);
            final int maxRadius = Utils.dpToPx(8);
            final int padding = Utils.dpToPx(8);
            final int border = Utils.dpToPx(1);
            final Matrix matrix = new Matrix();

            @Override
            void applyFraction(final float fraction) {
                if (Utils.isDead(SimilarResultFragment.this)) {
                    return;
                }
                float previewAspect = aspect;

                Drawable drawable = imageView.getDrawable();
                if (drawable != null) {
                    previewAspect = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                }

                // Once a result exists, the height the progress bar held is added back. For
                // example, availableHeight 1800, progress 40, width 1080 and aspect 0.5 give
                // min(1840, 2160) = 1840.
                float height = Math.min(availableHeight + (result == null ? 0 : progress), width / previewAspect);
                // Centers the preview horizontally; it is negative when the scaled image is wider
                // than the screen.
                float offsetX = (width - height * previewAspect) / 2;
                previewRect.set(offsetX - border, -border, width - offsetX + border, height + border);
                targetRect.set(width - width_heightTmp, 0, width, width_heightTmp);

                float translationY = targetRect.top;
                float pivotX = width_heightTmp / 2f;
                float pivotY = width_heightTmp / 2f;

                // The corner radius falls linearly from 8 dp at fraction 0 to nothing by fraction
                // 0.2, floored at 1 px. For example, fraction 0.1 gives half of maxRadius.
                float radius = Math.max(1, (int) (Math.max(0, 1f - 5 * fraction) * maxRadius));
                // The card goes from 80% opacity at 0 to fully opaque from fraction 0.2 on.
                float alpha = 0.8f + Math.min(0.2f, fraction);
                if (recyclerView != null) {
                    // The grid stays opaque up to fraction 0.3, then fades to 0.3 alpha when the
                    // preview is fully expanded.
                    float ralpha = 0.3f + Math.min(0.7f, 1 - fraction);
                    recyclerView.setAlpha(ralpha);
                }

                // At fraction 0 the card is inset by padding on each side: with a 300 px card and
                // 22 px padding, the scale is 1 − 44/300 ≈ 0.853. At fraction 1 the inset term
                // vanishes and the scale becomes previewRect.width / targetRect.width.
                float scaleX = 1f - 2 * (1f - fraction) * padding / width_heightTmp;
                float scaleY = scaleX;
                scaleX += (previewRect.width() / targetRect.width() - 1) * fraction;
                scaleY += (previewRect.height() / targetRect.height() - 1) * fraction;

                // Moves the card center toward the preview center in proportion to the fraction.
                float translationX = (previewRect.centerX() - targetRect.centerX()) * fraction;
                translationY += (previewRect.centerY() - targetRect.centerY()) * fraction;

                cardView.setRadius(radius);
                cardView.setAlpha(alpha);
                cardView.setTranslationX(translationX);
                cardView.setTranslationY(translationY);
                // Scales about the card's center, which is why centers rather than edges are
                // interpolated.
                cardView.setPivotX(pivotX);
                cardView.setPivotY(pivotY);
                cardView.setScaleX(scaleX);
                cardView.setScaleY(scaleY);

                // Moves the image from center-crop (fraction 0) to filling the whole view (fraction 1)
                float translationXTmp = 0, translationYTmp = 0, matrixScaleX, matrixScaleY;
                Drawable drawableTmp = imageView.getDrawable();
                if (drawableTmp != null) {
                    int iw = drawableTmp.getIntrinsicWidth();
                    int ih = drawableTmp.getIntrinsicHeight();

                    int vw = width_heightTmp;
                    int vh = width_heightTmp;

                    // Skips the image matrix for empty sizes, which would give infinite or NaN
                    // scales. The card transform above has already been applied.
                    if (iw == 0 || ih == 0 || vw == 0 || vh == 0) {
                        return;
                    }

                    // The image is wider than the square, so it is scaled by height and shifted
                    // left to center-crop. For example, a 400×200 image in a 300 px card gives
                    // scaleY 1.5 and dx −150. At fraction 1, scaleX drops to 0.75 and dx to 0,
                    // squeezing the whole image into the square.
                    if (iw * vh > vw * ih) {
                        matrixScaleY = ((float) vh / ih);
                        float dx = (vw - iw * matrixScaleY) * 0.5f;
                        translationXTmp = dx * (1f - fraction);
                        matrixScaleX = matrixScaleY - ((matrixScaleY - vw / (float) iw) * fraction);
                    } else {
                        matrixScaleX = (float) vw / iw;
                        float dy = (vh - ih * matrixScaleX) * 0.5f;
                        translationYTmp = dy * (1f - fraction);
                        matrixScaleY = matrixScaleX - ((matrixScaleX - vh / (float) ih) * fraction);
                    }

                    matrix.setScale(matrixScaleX, matrixScaleY);
                    matrix.postTranslate(translationXTmp, translationYTmp);
                    imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    imageView.setImageMatrix(matrix);
                }
            }
        };

        // Sets the card directly to its saved state without animating, before any toggle happens.
        updateListener.applyFraction(mPreviewCollapsed ? 0.0f : 1.0f);

        View.OnClickListener clickTogglePreviewListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isDead(SimilarResultFragment.this)) {
                    return;
                }
                setPreviewCollapsed(!mPreviewCollapsed);
            }
        };

        cardView.setOnClickListener(clickTogglePreviewListener);
        previewOverlay.setOnClickListener(clickTogglePreviewListener);

        // setResult may have run before the view existed, when updateContent returned early. This
        // call applies it now.
        updateContent();

        ((BaseActivity) getActivity()).setOnBackPressedListener(new BaseActivity.OnBackPressedListener() {
            @Override
            public final boolean handleBackPressed(boolean isUp) {
                if (isUp || mPreviewCollapsed || result == null || Utils.isDead(SimilarResultFragment.this)) {
                    return false;
                }

                setPreviewCollapsed(true);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        AdHelper.getPreloadManager(getContext()).preloadAll();
    }

    /**
     * Compares by reference, so only a different event object refreshes the grid.
     */
    public final void setResult(ProcessingSimilarResultEvent result) {
        if (result == this.result) {
            return;
        }
        this.result = result;
        updateContent();
    }

    /**
     * Safe to call repeatedly: it reads only result and the current view state, and it is also
     * re-run after the preview loads.
     */
    final void updateContent() {
        if (Utils.isDead(this)) {
            return;
        }

        View progress = progressView;
        if (progress == null) {
            return;
        }

        Context context = getContext();
        progress.setVisibility(result == null ? View.VISIBLE : View.GONE);

        ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.setHelpIconVisible(result != null);
        // Tapping the title and showing the help icon are offered only once a result exists.
        activity.setTitleClickListener(result != null ? toolbarClickListener : null);

        if (result != null) {
            List<TypedContent> data = result.contents;
            if (!Utils.isEmpty(data)) {
                if (!analyticsSent) {
                    analyticsSent = true;
                    AnalyticsEvent.similarShown(context, sourceId);
                }
                // On the first non-empty result, this runs the fall-down animation and collapses
                // the preview.
                runLayoutAnimation();
                // A positive setting pauses the adapter; the first cell image to load then
                // schedules the delayed unpause in onImageLoaded.
                int showOriginals = Settings.getSimilarShowOriginalsSeconds(context);
                if (showOriginals > 0) {
                    contentAdapter.setPaused(true);
                    showOriginalsSeconds = showOriginals;
                }
                contentAdapter.setContents(data);
                contentAdapter.notifyDataSetChanged();
            } else {
                // An empty or null contents list switches the grid to showing the empty view.
                recyclerView.setEmptyView(emptyView);
            }
        }
    }

    /**
     * Reached only from updateContent with a non-null result, so the collapse below always takes
     * effect the first time.
     */
    private void runLayoutAnimation() {
        if (mAnimated) {
            return;
        }

        Context context = getContext();
        LayoutAnimationController layoutAnimation =
                AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
        recyclerView.setLayoutAnimation(layoutAnimation);
        recyclerView.scheduleLayoutAnimation();
        mAnimated = true;

        setPreviewCollapsed(true);

    }

    /**
     * Returns true only when the state actually changes. The click handler relies on this to
     * swallow the tap that collapses the preview. While a result is missing, nothing changes.
     */
    private boolean setPreviewCollapsed(boolean collapsed) {
        if (mPreviewCollapsed == collapsed || result == null) {
            return false;
        }
        mPreviewCollapsed = collapsed;

        if (previewOverlay != null) {
            // The overlay is visible only while expanded, so taps on the big preview toggle it
            // instead of reaching the grid.
            previewOverlay.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }

        float start = collapsed ? 1.0f : 0.0f;
        float end = collapsed ? 0.0f : 1.0f;

        if (animator == null) {
            animator = ValueAnimator.ofFloat(start, end);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.setDuration(600);
            animator.addUpdateListener(updateListener);
        } else if (animator.isRunning() || animator.isStarted()) {
            start = (float) animator.getAnimatedValue();
            animator.cancel();
            animator.setFloatValues(start, end);
        } else {
            animator.setFloatValues(start, end);
        }
        animator.start();

        return true;
    }

    @Override
    public final boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        if (Utils.isDead(this)) {
            return true;
        }
        Activity activity = getActivity();
        releaseOrientationLock();
        Utils.showToast(activity, R.string.error_no_image, ToastType.ERROR);
        activity.finish();
        return true;
    }

    @Override
    public final void onImageLoaded(RecyclerView.ViewHolder holder, long itemId, boolean isAd) {
        if (Utils.isDead(this) || showOriginalsSeconds <= 0) {
            return;
        }
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDead(SimilarResultFragment.this)) {
                    return;
                }

                contentAdapter.setPaused(false);
                ArrayList<TypedContentAdapter.FxDocItemHolder> holders = new ArrayList<>();
                for (int i = 0, count = recyclerView.getChildCount(); i < count; i++) {
                    //noinspection ConstantConditions
                    final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (!(holder instanceof TypedContentAdapter.FxDocItemHolder)) {
                        continue;
                    }

                    holders.add((TypedContentAdapter.FxDocItemHolder) holder);
                }
                recyclerView.postDelayed(new Runnable() {
                    // The runnable reposts itself while index is still valid, so each attached doc
                    // cell is handled in order exactly once.
                    int index = 0;

                    @Override
                    public void run() {
                        if (Utils.isDead(SimilarResultFragment.this)) {
                            return;
                        }

                        if (!Utils.isValidIndex(holders, index)) {
                            return;
                        }
                        try {
                            TypedContentAdapter.FxDocItemHolder holder = holders.get(index++);
                            holder.loadPreview();
                            holder.itemView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.item_animation_cycled_scale));
                            if (Utils.isValidIndex(holders, index)) {
                                recyclerView.postDelayed(this, 70);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }, 70);
                showTutorial();
            }
        }, 1000 * showOriginalsSeconds);
        showOriginalsSeconds = 0;
    }

    @Override
    public final boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        imageLoaded = true;
        if (Utils.isDead(this)) {
            return false;
        }
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDead(SimilarResultFragment.this)) {
                    return;
                }
                updateContent();
                updateListener.applyFraction(mPreviewCollapsed ? 0.0f : 1.0f);
                releaseOrientationLock();
            }
        });
        return false;
    }

    /**
     * Attached to the toolbar title only while a result exists; it collapses the preview and opens
     * the tutorial.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Utils.isDead(SimilarResultFragment.this)) return;

            setPreviewCollapsed(true);
            showTutorial();
        }
    };

    /**
     * The help icon is hidden while the popup shows and restored by its dismiss listener, which
     * also clears popup so it can be shown again.
     */
    private void showTutorial() {
        if (popup != null) return;

        ToolbarActivity activity = (ToolbarActivity) getActivity();
        activity.setHelpIconVisible(false);

        FeedStartTutorialLayout popupView = new FeedStartTutorialLayout(activity, false, false, false);
        View parentView = activity.findViewById(R.id.base_content_parent);
        popup = FeedStartTutorialLayout.show(popupView, parentView);

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                if (Utils.isDead(SimilarResultFragment.this)) {
                    return;
                }
                activity.setHelpIconVisible(true);
            }
        });
    }

    /**
     * Does nothing unless the fragment is resumed, since the dialog callback can fire later. Each
     * launch gets a new session id shared by the processor and the result intent.
     */
    private void startResult(CompositionModel m) {
        if (Utils.isDead(this) || !isResumed()) {
            return;
        }

        Context context = getContext();
        mSessionId = BaseEvent.newSessionId();
        //noinspection ConstantConditions
        OpeProcessor.start(context, mSessionId, m, models);
        IAdPreloadManager preloadManager = AdHelper.getPreloadManager(context);
        AdType adType = preloadManager.getAdType();
        final Intent intent = ResultActivity.createIntentWithSession(context, mSessionId, m, models, adType, true);
        // An interstitial that is ready suppresses the activity animation.
        if (adType == AdType.INTERSTITIAL && preloadManager.isReady()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, 2001);
    }

    /**
     * Only runs when ensureUnlocked returns true, and only if the shared fetcher has already been
     * created.
     */
    private static void refreshExpiredAds(Context context) {
        if (!Utils.ensureUnlocked(context)) {
            return;
        }
        AdCellFetcher fetcher = AdCellFetcher.getInstance();
        if (fetcher != null) {
            fetcher.refreshExpired();
        }
    }

    /**
     * Turns the animator's float value into applyFraction calls; the fragment also calls
     * applyFraction directly to snap to a state.
     */
    private abstract static class FloatAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (float) animation.getAnimatedValue();
            applyFraction(fraction);
        }

        abstract void applyFraction(float fraction);

    }

    /**
     * Assigned in onViewCreated and used by both the animator and onResourceReady.
     */
    SimilarResultFragment.FloatAnimatorUpdateListener updateListener;

}
