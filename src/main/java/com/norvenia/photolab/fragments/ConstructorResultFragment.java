/*
 * Shows the constructor's chain of effect results, with a bottom steps list choosing which step's
 * result the collage view displays; the host ConstructorActivity loads, deletes, moves, replaces
 * and hides steps. selectStep is the hub: it clamps the index, saves edited texts, decides whether
 * the trailing texts item is active, then asks the host for a missing result or pushes the result
 * image and stickers into the collage. setModel feeds each new ConstructorModel in and reselects.
 * onBackStackChanged and onControlClick switch text editing on and off. @State fields survive
 * recreation through the bundler above.
 */
package com.norvenia.photolab.fragments;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.ConstructorStepsAdapter;
import com.norvenia.photolab.adapters.DragNDropListener;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ToolbarActionMode;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.GetRequestTarget;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.EmptyRootPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.utils.SimpleAnimatorListener;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.view.ResultFloatingActionButtonBehavior;

import icepick.State;

import java.util.HashMap;

public class ConstructorResultFragment extends ResultFragment {
    public static final String TAG = Utils.getShortTag(ConstructorResultFragment.class);

    /**
     * Held by reference; setModel swaps it, and most methods here read it without a null check, so
     * it must be set before the view is used.
     */
    @State
    protected ConstructorModel mConstructorModel;

    /**
     * Selected list position; it may equal getStepsSize(), which is the trailing texts item when
     * mHasTexts is set (see the clamp in selectStep).
     */
    @State
    protected int mActiveIndex;

    /**
     * Only reported in analytics; setModel keeps text editing on only while this stays unchanged.
     */
    @State
    protected int mVariantIndex;

    /**
     * Whether the steps list shows the extra texts item after the last step; onBackStackChanged
     * keeps it in line with the stickers.
     */
    @State
    protected boolean mHasTexts; // UI state;

    @State
    protected boolean mInEditTexts; // UI state. true means "text edit (but not add)"

    @State
    protected boolean mInAddText; // UI state

    @State
    protected boolean mPendingAddText; // UI state.

    /**
     * Starts at -1 so the first result shown in selectStep is always logged; after that a new
     * event is sent only when the position or the image changes.
     */
    @State
    protected int mAnalyticsLastResultShownIndex = -1;

    private ProgressBar progressBar;

    private TextView progressText;

    private View progressContainer;

    private View retryButton;

    public ConstructorStepsAdapter stepsAdapter;

    public ConstructorResultFragment.StepsRootPanel stepsPanel;

    ImageView overlayImage;

    ToolbarActionMode actionMode;

    private EditPanel.EditorToolbar editorToolbar2;

    /**
     * True while the long-press original overlay is up; updateTitle then shows the original-photo
     * title instead of the step title.
     */
    boolean showingOriginal;

    /**
     * Base arguments come from the active step's result, using step 0 when activeIndex is -1; with
     * no result yet there is no image URI or tracking info and the toolbar type is 3. Model and
     * position are stored too, so onViewCreated can read them on first creation.
     */
    public static ConstructorResultFragment newInstance(double originalPhotoRatio,
                                                        ConstructorModel model, AdType adType, int activeIndex) {
        ConstructorResultFragment ft = new ConstructorResultFragment();

        int pos = activeIndex == -1 ? 0 : activeIndex;
        ProcessingResultEvent event = model.getResult(pos);
        Uri originalImageUri;
        String result_tracking_info;
        int resultToolbarType;
        if (event != null) {
            originalImageUri = event.resultUri;
            result_tracking_info = event.trackingInfo;
            resultToolbarType = event.faceStatus;
        } else {
            originalImageUri = null;
            result_tracking_info = null;
            resultToolbarType = 3;
        }
        Bundle args = buildArguments(originalPhotoRatio, model, originalImageUri, result_tracking_info, null, resultToolbarType, adType, null);
        args.putParcelable(TemplateModel.EXTRA, model);
        args.putInt("active_index", pos);
        ft.setArguments(args);

        return ft;
    }

    @Override
    protected void initPostprocessingMap(HashMap<Postprocessing.Kind, Boolean> prMap) {
        prMap.put(Postprocessing.Kind.CONSTRUCTOR, false);
    }

    @Override
    public EmptyRootPanel createEmptyPanel() {
        return stepsPanel != null ? stepsPanel : super.createEmptyPanel();
    }

    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        return editorToolbar2 == null ? editorToolbar2 = new ConstructorEditorToolbar() : editorToolbar2;
    }

    @Override
    public boolean canAddText() {
        // Besides the base rule, text may be added when the active step ended with a no-face error
        // and is an animated result; the clamped index maps the texts item onto the last step.
        return (super.canAddText() || mConstructorModel != null &&
                mConstructorModel.isNoFaceErrorIndex(getClampedActiveIndex()) &&
                mConstructorModel.getStep(getClampedActiveIndex()).isAnimatedResult());
    }

    public boolean isInAddText() {
        return mInAddText;
    }

    @Override
    public boolean isCollageAttachEnabled() {
        return false;
    }

    @Override
    protected boolean isAnimateAllowed() {
        return false;
    }

    /**
     * Calls the base implementation directly because the override below is empty. Popups only
     * appear when showPopups is called.
     */
    public void showPopups() {
        super.showPopupsDelayed();
    }

    @Override
    protected void showPopupsDelayed() {
    }

    public int getActiveIndex() {
        return mActiveIndex;
    }

    public int getClampedActiveIndex() {
        // Maps the texts item onto the last step: with 3 steps and mActiveIndex 3 this returns 2.
        // Requires a model; with no steps the result is at most -1.
        return Math.min(mActiveIndex, mConstructorModel.getStepsSize() - 1);
    }

    ConstructorStep getActiveStep() {
        // Uses the raw index, so on the texts item there may be no step; callers here treat null
        // as "no step".
        return mConstructorModel.getStepIfExists(mActiveIndex);
    }

    @Override
    protected void updateBottomMargin() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base result is discarded and this fragment's own layout is returned in its place.
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_constructor_result, container, false);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments seed the model and index only on first creation; after recreation both come
        // back through the restored @State fields. With no arguments, setup stops here and none of
        // the views below are wired.
        if (savedInstanceState == null) {
            final Bundle args = getArguments();
            if (args == null) {
                return;
            }
            mConstructorModel = args.getParcelable(TemplateModel.EXTRA);
            mActiveIndex = args.getInt("active_index");
        }

        // The fragment must be hosted by ConstructorActivity; the cast fails otherwise.
        final ConstructorActivity host = (ConstructorActivity) getActivity();
        final Context appContext = getContext();

        final Resources resources = appContext.getResources();
        final PlusControl plusControl = editor.plusControl;
        final int marginLeftRight = resources.getDimensionPixelSize(R.dimen.constructor_fab_margin);
        // The plus button sits above the effect list: right margin is the FAB margin, bottom
        // margin is that margin plus the list height.
        final int marginBottom = marginLeftRight + resources.getDimensionPixelSize(R.dimen.constructor_effect_list_height);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) plusControl.getLayoutParams();
        lp.setMargins(0, 0, marginLeftRight, marginBottom);
        plusControl.setLayoutParams(lp);
        ((ResultFloatingActionButtonBehavior) lp.getBehavior()).collageEnabled = false;

        progressContainer = view.findViewById(R.id.progressbar_container);
        progressBar = progressContainer.findViewById(R.id.progressBar);
        ResultProgressFragment.tintProgressBar(appContext, progressBar);
        progressText = progressContainer.findViewById(R.id.progress_text);
        retryButton = progressContainer.findViewById(R.id.retry_button);
        // Retry reloads the active step through the host; refreshProgressState shows this button
        // only for errors other than no-face.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) return;
                ((ConstructorActivity) getActivity()).loadStep(mActiveIndex);
            }
        });

        overlayImage = view.findViewById(R.id.image_overlay);
        // A long press shows the original photo above the result unless the view is locked or a
        // sticker is focused.
        collageView2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Utils.isLocked(v) || collageView2.getFocusedSticker() != null) {
                    return false;
                }

                collageView2.setupImageView(overlayImage);
                showOriginal(true);
                return true;
            }
        });

        // Lifting, cancelling or leaving the touch hides the original again; every branch returns
        // false, so the collage still handles the event itself and the long press is still
        // detected.
        collageView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (Utils.isLocked(v)) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {
                        showOriginal(false);
                        break;
                    }
                    default:
                        return false;
                }
                return false;
            }
        });

        // A steps panel kept by the child fragment manager across recreation is reused; otherwise
        // a new one is made.
        Fragment panel = com.norvenia.stickers.utils.Utils.isDead(this) ? null :
                getChildFragmentManager().findFragmentById(com.norvenia.stickers.R.id.bottom_panel);
        stepsPanel = panel instanceof ConstructorResultFragment.StepsRootPanel ?
                (ConstructorResultFragment.StepsRootPanel) panel : new ConstructorResultFragment.StepsRootPanel();

        // mHasTexts decides whether the adapter starts with the trailing texts item.
        stepsAdapter = new ConstructorStepsAdapter(appContext, mConstructorModel, mHasTexts);
        stepsAdapter.itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, View view) {
                if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                    return;
                }
                final int position = vh.getAdapterPosition();
                // NO_POSITION means the holder is mid-update; the click is dropped.
                if (position == RecyclerView.NO_POSITION) return;

                // Clear draft model
                mPendingAddText = false;

                // Closing comes first; the result records whether a toolbar was open, and in that
                // case a tap on the active item only closes it.
                boolean actionMode = closeActionMode();
                // A tap on the already active item is logged, as "text" when the texts item is
                // being edited.
                if (position == mActiveIndex) {
                    String id = mInEditTexts ? "text" : mConstructorModel.getStepLegacyId(position);
                    AnalyticsEvent.constructorAction(getActivity(), "construct_effect_list",
                            Integer.toString(position), id, Integer.toString(mVariantIndex),
                            Integer.toString(mConstructorModel.getAnalyticsMaxStepsIndex()),
                            mInEditTexts ? "text_add" : null);
                }

                // Three outcomes: another position is selected; on the texts item the first
                // sticker gets focus; otherwise the step's contextual toolbar opens, unless a
                // toolbar was just closed or processing is running.
                if (position != mActiveIndex) {
                    selectStep(position);
                } else if (mInEditTexts || position == mConstructorModel.getStepsSize()) {
                    if (!collageView2.stickers.isEmpty()) {
                        collageView2.setFocusedSticker(collageView2.stickers.first(), false);
                        collageView2.invalidate();
                    }
                } else if (actionMode || mConstructorModel.isCurrentlyProcessing()) {
                    // do nothing
                } else {
                    // Position and step are captured now; every toolbar action below works on
                    // these values.
                    final int activePosition = getClampedActiveIndex();
                    final ConstructorStep step = getActiveStep();

                    ConstructorResultFragment.this.actionMode =
                            new ToolbarActionMode(host, host.actionToolbar, new ActionMode.Callback() {
                                @Override
                                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                                    return false;
                                }

                                @Override
                                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                                    MenuInflater menuInflater = actionMode.getMenuInflater();
                                    menu.clear();
                                    menuInflater.inflate(R.menu.constructor_effect_contextual, menu);

                                    if (mInEditTexts || position > 0 && mConstructorModel.getSkippableActiveResult(position - 1) == null) {
                                        // text mode or no result for the previous step: hide 'replace' button
                                        MenuItem menuItem = menu.findItem(R.id.replace);
                                        if (menuItem != null) menuItem.setVisible(false);
                                    }

                                    // The icon shows what a tap would do: eye-on to show a hidden
                                    // step, eye-off to hide an active one, a disabled eye-off when
                                    // it is the only visible step.
                                    MenuItem menuItem = menu.findItem(R.id.visibility);
                                    if (menuItem != null) {
                                        if (mInEditTexts || step == null) {
                                            menuItem.setVisible(false);
                                        } else {
                                            final boolean hide = step.isActive();
                                            menuItem.setIcon(!hide ? R.drawable.ic_visibility_on :
                                                    isLastVisibleStep() ? R.drawable.ic_visibility_off_disabled : R.drawable.ic_visibility_off);
                                            menuItem.setTitle(!hide ? R.string.constructor_show_effect_hint : R.string.constructor_hide_effect_hint);
                                        }
                                    }

                                    // For the last visible step delete stays in the menu but looks
                                    // disabled; tapping it shows a tip instead.
                                    menuItem = menu.findItem(R.id.delete);
                                    if (menuItem != null && !mInEditTexts && isLastVisibleStep()) {
                                        menuItem.setIcon(R.drawable.ic_new_photo_chooser_delete_disabled);
                                    }

                                    return true;
                                }

                                // True when this step is active and at most one step is visible,
                                // so hiding or deleting it would leave none.
                                private boolean isLastVisibleStep() {
                                    return step != null &&
                                            mConstructorModel.getVisibleStepsCount() <= 1 && step.isActive();
                                }

                                @Override
                                public void onDestroyActionMode(ActionMode actionMode) {
                                    // Cleared first, so refreshProgressState sees no open toolbar
                                    // and can show the plus button again.
                                    ConstructorResultFragment.this.actionMode = null;
                                    if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                                        return;
                                    }
                                    refreshProgressState();
                                }

                                @Override
                                public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                                    if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                                        return false;
                                    }

                                    final int itemId = menuItem.getItemId();

                                    // Delete, replace and visibility are logged before acting,
                                    // even when the action is then refused.
                                    if (itemId == R.id.delete ||
                                            itemId == R.id.replace ||
                                            itemId == R.id.visibility) {
                                        String event = itemId == R.id.delete ?
                                                "construct_effect_delete" :
                                                itemId == R.id.replace ?
                                                        "construct_effect_replace" : "construct_effect_visibility";
                                        AnalyticsEvent.constructorAction(getActivity(), event,
                                                Integer.toString(position), mConstructorModel.getStepLegacyId(position),
                                                Integer.toString(mVariantIndex), Integer.toString(
                                                        mConstructorModel.getAnalyticsMaxStepsIndex()), null);
                                    }

                                    switch (itemId) {
                                        case R.id.delete:
                                            // In text mode delete removes all stickers;
                                            // onBackStackChanged then finds no texts left and
                                            // moves the selection back to the last step.
                                            if (mInEditTexts) {
                                                collageView2.clearStickers();
                                                onBackStackChanged();
                                                collageView2.invalidate();
                                            } else if (isLastVisibleStep()) {
                                                Utils.showToast(getContext(), R.string.constructor_cant_delete_last_active,
                                                        ToastType.TIP);
                                            } else {
                                                // The toolbar closes before the dialog opens; the
                                                // host deletes the captured position only on the
                                                // positive button and only while the fragment is
                                                // still alive.
                                                closeActionMode();
                                                DeleteDialogFragment.show(host, DeleteDialogFragment.Type.CONSTRUCTOR_STEP,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == DialogInterface.BUTTON_POSITIVE &&
                                                                        !com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                                                                    host.deleteStep(activePosition);
                                                                }
                                                            }
                                                        });
                                            }
                                            return true;
                                        case R.id.replace:
                                            // The host receives the captured position to replace
                                            // that step.
                                            closeActionMode();
                                            host.editStep(activePosition);
                                            return true;
                                        case R.id.visibility: {
                                            if (step == null) {
                                                closeActionMode();
                                                return false;
                                            }

                                            // Making a hidden step visible counts against the
                                            // visible-step limit, and a max of 0 or less means no
                                            // limit; with max 5 and 5 visible steps the tip shows,
                                            // nothing changes and the toolbar stays open.
                                            if (!step.isActive()) {
                                                final int max = Settings.getConstructorMaxStepsCount(getContext());
                                                if (max > 0 && mConstructorModel != null && mConstructorModel.getVisibleStepsCount() >= max) {
                                                    Utils.showToast(host, host.getString(R.string.constructor_steps_limit_alert, max),
                                                            ToastType.TIP);
                                                    return false;
                                                }
                                            }

                                            // Hiding the only visible step is refused with a tip;
                                            // the toolbar stays open.
                                            if (isLastVisibleStep()) {
                                                Utils.showToast(getContext(), R.string.constructor_cant_hide_last_active,
                                                        ToastType.TIP);
                                                return true;
                                            }

                                            closeActionMode();
                                            // The host flips the captured step's visibility.
                                            host.changeStepVisibility(activePosition, !step.isActive());
                                            return true;
                                        }
                                        default:
                                            closeActionMode();
                                            return false;
                                    }
                                }
                            });

                    // The title uses the step's number among visible steps; a null number means
                    // the step is hidden and gets the hidden title.
                    Integer activeResultPosition = mConstructorModel.getActivePosition(position);
                    String title = activeResultPosition != null ? getString(R.string.constructor_edit_title, activeResultPosition) :
                            getString(R.string.constructor_edit_hidden_title);
                    ConstructorResultFragment.this.actionMode.setTitle(title);
                    // Refreshed so the plus button hides while this toolbar is open.
                    refreshProgressState();
                }
            }
        };

        stepsAdapter.dragListener = new DragNDropListener() {
            @Override
            public boolean onDragStarted() {
                return false;
            }

            @Override
            public void onItemMoved(int oldPosition, int newPosition) {
                if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                    return;
                }
                // The host reorders the steps; the selection then follows the moved item to its
                // new position.
                host.moveStep(oldPosition, newPosition);
                selectStep(newPosition);
            }
        };

        // The check mark reflects the restored or argument index before the panel receives the
        // adapter.
        stepsAdapter.setCheckedPosition(mActiveIndex);

        stepsPanel.setStepsAdapter(stepsAdapter);

        updateTitle();

        // Deferred to a later pass of the view's message queue; it first syncs text state from any
        // existing stickers, then selects the step, which shows or requests its result.
        collageView2.post(new Runnable() {
            @Override
            public void run() {
                if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                    return;
                }
                onBackStackChanged();
                selectStep(mActiveIndex);
            }
        });
    }

    /**
     * Showing loads the cropped original into the overlay and cross-fades once the bitmap is
     * ready; hiding fades the collage back. A hide while nothing is shown does nothing.
     */
    private void showOriginal(boolean show) {
        if (show || showingOriginal) {
            final RequestManager glide = Glide.with(this);

            if (!show) {
                // A hide that arrives before the original has loaded clears the pending request,
                // so its listener cannot later fade the overlay in.
                Request rq = new GetRequestTarget(overlayImage).getRequest();
                if (rq != null && !rq.isAnyResourceSet()) {
                    glide.clear(overlayImage);
                }
            }

            // With no original stored, a show request falls into the hide branch instead.
            if (show && !mConstructorModel.isOriginalEmpty()) {
                showingOriginal = true;

                mConstructorModel.getOriginalModel();
                final Context appContext = getContext();
                // The overlay starts visible but transparent, so the fade in onResourceReady
                // begins from zero.
                overlayImage.setAlpha(0f);
                overlayImage.setVisibility(View.VISIBLE);
                final Uri uri = GlideUtils.toGlideUri(mConstructorModel.getCroppedOriginalUri());
                final int maxSize = SimpleAsyncImageLoader.getImageSize(appContext);
                final ObjectKey key = GlideUtils.getSignature(uri);
                // The bitmap is capped at the loader's image size on both sides and fitted; the
                // signature from GlideUtils for this URI keys the cache.
                RequestBuilder rq = glide.asBitmap().load(uri).diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(maxSize, maxSize).fitCenter()
                        .listener(new RequestListener() {
                            // Both callbacks return false to keep Glide's default handling; a
                            // failed load leaves the overlay transparent above the result.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                animateOverlayAlpha(collageView2, 0f);
                                animateOverlayAlpha(overlayImage, 1f);
                                return false;
                            }
                        });
                rq.signature(key);
                rq.into(overlayImage);
            } else {
                showingOriginal = false;
                animateOverlayAlpha(collageView2, 1f);
                animateOverlayAlpha(overlayImage, 0f);
            }
            updateTitle();
        }
    }

    private void animateOverlayAlpha(View view, float alpha) {
        // Only an overlay fade-out gets a listener, which removes it from layout at the end; the
        // other fades pass null, which replaces any listener left on that view by an earlier
        // animation.
        SimpleAnimatorListener listener = overlayImage == view && alpha == 0f ?
                new SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                            return;
                        }
                        overlayImage.setVisibility(View.GONE);
                    }
                } : null;
        view.animate().alpha(alpha)
                .setDuration(400)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume because processing or errors may have changed while paused.
        refreshProgressState();
    }

    final void refreshProgressState() {
        // The progress panel shows while the collage image URI is empty; once processing has
        // stopped, the clamped step's error, if any, replaces the spinner with its message.
        boolean hasImage = Utils.isEmpty(collageView2.getImageUri());
        Throwable throwable = hasImage && !mConstructorModel.isCurrentlyProcessing() ?
                mConstructorModel.getError(getClampedActiveIndex()) : null;
        // No-face errors show their message without a retry button.
        final boolean noFace = throwable != null && ConstructorProcessingErrorEvent.isNoFaceError(throwable);
        // The plus button needs a loaded image and no running processing, and no open toolbar
        // unless a sticker is focused.
        final boolean showPlusControl = !hasImage
                && (actionMode == null || collageView2.getFocusedSticker() != null)
                && !mConstructorModel.isCurrentlyProcessing();

        PlusControl plusControl = editor.plusControl;
        // A GONE plus control stays GONE; otherwise it switches between visible and invisible,
        // keeping its space in the layout.
        if (plusControl != null && plusControl.getVisibility() != View.GONE) {
            plusControl.setVisibility(showPlusControl ? View.VISIBLE : View.INVISIBLE);
        }

        if (showPlusControl) {
            editor.showPlus();
        } else {
            hidePopups();
        }
        // Without an error the text falls back to the generic progress string.
        progressText.setText(throwable != null ?
                ErrorLocalization.getErrorMessage(getContext(), throwable) : getString(R.string.progress_unknown));

        progressText.setCompoundDrawablesWithIntrinsicBounds(0, throwable != null ? R.drawable.ic_error_gray_large : 0, 0, 0);
        retryButton.setVisibility(throwable != null && !noFace ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(throwable != null ? View.GONE : View.VISIBLE);
        progressContainer.setVisibility(!hasImage ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns whether a toolbar was open, so callers can treat the close as having used up the
     * action.
     */
    public boolean closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    public boolean handleBackPressed() {
        // Back first closes an open toolbar, then drops sticker focus; false lets the host handle
        // it.
        return !com.norvenia.stickers.utils.Utils.isDead(this) && (closeActionMode() || collageView2.clearFocus(false, false));
    }

    void updateTitle() {
        final Context appContext = getContext();
        String title;
        // Title priority: original photo, then text editing, then the active step.
        if (showingOriginal) {
            title = appContext.getString(R.string.constructor_original_photo);
        } else if (mInEditTexts) {
            // In text mode the number is one past the last active step's visible number, since the
            // texts item follows it; 2 gives 3, and null gives 1.
            Integer position = mConstructorModel.getActivePosition(mConstructorModel.getLastActiveIndex());
            if (position == null) {
                position = 1;
            } else {
                position += 1;
            }
            title = appContext.getString(R.string.constructor_title, position, getString(R.string.edit_panel_text));
        } else {
            ConstructorStep step = getActiveStep();
            if (step != null) {
                String stepTitle = step.title;
                Integer position = mConstructorModel.getActivePosition(mActiveIndex);
                stepTitle = LocalizedString.getLocalized(appContext, stepTitle);
                // A hidden step has no visible number and uses the invisible-title format.
                title = position != null ?
                        appContext.getString(R.string.constructor_title, position, stepTitle) :
                        appContext.getString(R.string.constructor_title_invisible, stepTitle);
            } else {
                // No step at the index leaves the title empty.
                title = "";
            }
        }

        ToolbarActivity host = (ToolbarActivity) getActivity();
        host.setTitleText(title, 0);
    }

    public void selectStep(final int selectedPos) {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }

        // The upper bound is getStepsSize() when texts exist and getStepsSize()-1 otherwise,
        // floored at 0; with 3 steps, 7 becomes 3 with texts and 2 without.
        int pos = Math.min(selectedPos, mConstructorModel.getStepsSize() - (mHasTexts ? 0 : 1));
        pos = Math.max(0, pos);

        // Reselecting the texts item while it is already being edited returns here, before
        // saveTexts and the reload of text stickers from the model.
        if (mActiveIndex == pos && mInEditTexts) {
            // do nothing
            return;
        }

        mActiveIndex = pos;

        if (stepsAdapter != null) {
            stepsAdapter.setCheckedPosition(pos);
            ConstructorResultFragment.StepsRootPanel panel = stepsPanel;
            if (!com.norvenia.stickers.utils.Utils.isDead(panel) && panel.recyclerView != null) {
                panel.recyclerView.smoothScrollToPosition(pos);
            }
        }

        // Texts are saved while mInEditTexts still describes the previous selection.
        saveTexts();

        // The texts item is active only at the position past the last step; it shows the last
        // active step's result with the text stickers on top.
        mInEditTexts = mHasTexts && pos >= mConstructorModel.getStepsSize();
        final int templatePosResult = Math.max(0, mInEditTexts ? mConstructorModel.getLastActiveIndex() : pos);

        collageView2.resetZoom();
        updateTitle();

        ProcessingResultEvent result = mInEditTexts ? mConstructorModel.getSkippableActiveResult(templatePosResult) :
                mConstructorModel.getResult(templatePosResult);

        // No result yet: text mode is dropped and, unless the step failed, the host is asked to
        // load it; the collage is emptied and the progress panel takes over.
        if (result == null) {
            mInEditTexts = false;
            mInAddText = false;
            // Request selected result if it has no error
            if (mConstructorModel.getError(templatePosResult) == null) {
                ((ConstructorActivity) getActivity()).loadStep(templatePosResult);
            }
            mInEditTexts = false;
            mInAddText = false;
            updateImage(null, null, null);
            refreshProgressState();
        } else {
            final Uri imageUri = result.resultUri;
            // Stickers are unpacked from the model's text models only on the texts item; other
            // steps pass no sticker state.
            Bundle stickersState = mInEditTexts ? CollageView.packStickers(mConstructorModel.getTextModels()) : null;
            String tracking = result.trackingInfo;

            // True when the result URI differs from the one the collage already shows.
            final boolean hasImage = !Utils.isEqual(collageView2.getImageUri(), imageUri);
            // Logged once per position, and again whenever the image at the same position changes.
            if (mAnalyticsLastResultShownIndex != pos || hasImage) {
                mAnalyticsLastResultShownIndex = pos;
                String id = mInEditTexts ? "text" : mConstructorModel.getStepLegacyId(templatePosResult);
                AnalyticsEvent.constructorResultShown(getContext(), id, pos, mVariantIndex, mConstructorModel.getAnalyticsMaxStepsIndex());
            }

            // The image is cleared in text mode, or when the URI is unchanged but the tracking
            // info differs.
            if (mInEditTexts || (!hasImage && !Utils.isEqual(getTrackingInfo(), tracking))) {
                // clear the current image before showing the result
                clearImage();
            }

            updateImage(imageUri, stickersState, tracking);
            refreshProgressState();
            // A text add queued by onControlClick runs now that the last step has a result.
            if (mPendingAddText) {
                mPendingAddText = false;
                onControlClick(R.id.add_text);
            }
        }
        ((ConstructorActivity) getActivity()).setHelpIconVisible(result != null);
        // The share item depends on the image state just set.
        refreshResultMenu();
    }

    public void setModel(ConstructorModel model, int activeIndex, int variantIndex) {
        // The model is compared by reference: a different object clears stickers during text
        // editing and drops a pending text add, while a changed variant also ends text editing.
        boolean same = mConstructorModel == model;
        if (collageView2 != null && mInEditTexts && !same) {
            collageView2.clearStickers();
        }

        mInEditTexts = mInEditTexts && mVariantIndex == variantIndex;
        mVariantIndex = variantIndex;
        mPendingAddText = mPendingAddText && same;

        mConstructorModel = model;
        if (stepsAdapter != null) {
            // The adapter gets its own ConstructorModel built from this one and is redrawn in
            // full.
            stepsAdapter.model = new ConstructorModel(model);
            stepsAdapter.notifyDataSetChanged();
        }

        // Before the views exist only the fields change; onViewCreated uses them later.
        if (com.norvenia.stickers.utils.Utils.isDead(this) || collageView2 == null) {
            return;
        }

        // While processing runs, any toolbar is closed; the tap handler also refuses to open one
        // then.
        if (mConstructorModel.isCurrentlyProcessing()) {
            closeActionMode();
        }

        if (!same && hasEditPanel()) {
            resetBottomPanel();
        }

        // Text state is synced first, so the clamp in selectStep sees the current mHasTexts.
        onBackStackChanged();

        // -1 keeps the current index.
        selectStep(activeIndex == -1 ? mActiveIndex : activeIndex);
    }

    public void saveTexts() {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }
        // On leaving the texts item the stickers are written to the host as text models, and the
        // adapter's texts item follows whether any remain.
        if (mInEditTexts) {
            ((ConstructorActivity) getActivity()).setTextModels(CollageView.getStickersFrom(collageView));
            mInAddText = false;
            if (stepsAdapter != null) {
                stepsAdapter.setShowAddItem(mConstructorModel.hasTextModels());
            }
        }

        hidePopups();
    }

    @Override
    protected void refreshResultMenu() {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }
        // Share is hidden while the collage has no drawable.
        if (collageView2 != null && collageView2.getImageDrawable() == null) {
            setMenuItemsVisible(false);
        } else {
            setMenuItemsVisible(true);
        }
    }

    @Override
    public void setMenuItemsVisible(boolean visible) {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }

        final Activity host = getActivity();
        if (!(host instanceof ConstructorActivity)) {
            return;
        }

        if (visible) {
            // Share also needs no focused sticker, no text add in progress, at least one visible
            // step, no processing and a previous result for the clamped step; hidden steps get
            // none.
            if (collageView2 != null && collageView2.getFocusedSticker() == null &&
                    !mInAddText && mConstructorModel.getVisibleStepsCount() != 0 && !mConstructorModel.isCurrentlyProcessing() &&
                    mConstructorModel.getPreviousResultEvent(getClampedActiveIndex()) != null) {
                ConstructorStep si = getActiveStep();
                // no share button for results of hidden steps
                if (si != null && !si.isActive()) {
                    visible = false;
                }
            } else {
                visible = false;
            }
        }

        ConstructorActivity activity = (ConstructorActivity) host;
        Menu menu = activity.getToolbarMenu();
        // The menu is inflated only when something must be shown; hiding with no menu yet does
        // nothing.
        if (menu == null || menu.size() <= 0) {
            if (!visible) {
                // ignore - no menu yet
                return;
            }
            activity.inflateToolbarMenu(R.menu.constructor);
            menu = activity.getToolbarMenu();
        }

        if (menu != null && menu.size() > 0) {
            MenuItem item = menu.findItem(R.id.menu_share);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();

        if (collageView2 == null) {
            return;
        }

        // Stickers on the collage while not in text mode switch text mode on.
        final boolean startEdit = !mInEditTexts && collageView2.getStickersCount() > 0;

        if (startEdit) {
            mInEditTexts = true;
        }

        // In text mode the stickers on screen decide; otherwise the model's saved text models do.
        boolean hasStickers = mInEditTexts ? collageView2.getStickersCount() > 0 : mConstructorModel.hasTextModels();
        if (mHasTexts != hasStickers) {
            mHasTexts = hasStickers;
            mInAddText = false;
            if (stepsAdapter != null) {
                stepsAdapter.setShowAddItem(mHasTexts);
            }

            if (mInEditTexts && !hasStickers) {
                // all texts removed
                selectStep(mConstructorModel.getStepsSize() - 1);
                return;
            }

            // Newly found stickers move the selection to the texts item.
            if (startEdit) {
                selectStep(mConstructorModel.getStepsSize());
                return;
            }
        }
    }

    @Override
    public void onControlClick(int code) {
        closeActionMode();

        // add_text logs as "text", add_neuro as "fx"; the plain add code counts only when
        // canAddText allows it.
        boolean add = code == R.id.add_text || code == R.id.add_neuro;

        if (add || code == R.id.add && canAddText()) {
            AnalyticsEvent.constructorAction(getActivity(), "construct_add_effect", code == R.id.add_neuro ? "fx" : "text", null,
                    Integer.toString(mVariantIndex),
                    Integer.toString(mConstructorModel.getAnalyticsMaxStepsIndex()), null);
        }

        if (code == R.id.add_text || code == R.id.add && canAddText()) {
            // Text goes on top of the last step's result; if that result is missing, the add is
            // queued in mPendingAddText and run by selectStep once the result is shown.
            int prevPosition = mConstructorModel.getStepsSize() - 1;

            if (mConstructorModel.getSkippableActiveResult(prevPosition) == null) {
                // add the text once the last step has a result
                mPendingAddText = true;
                selectStep(prevPosition);
                return;
            }

            // Otherwise text add starts on the position past the last step, with the texts item
            // shown in the list.
            mInAddText = true;
            mHasTexts = true;

            if (stepsAdapter != null) {
                stepsAdapter.setShowAddItem(mHasTexts);
            }

            selectStep(mConstructorModel.getStepsSize());

            refreshResultMenu();
        }
        // The base handler receives every code, including those handled above.
        super.onControlClick(code);
    }

    @Override
    protected void onPostprocessingSelected(Postprocessing.Kind kind) {
        final Activity host = getActivity();
        // A new effect is refused at the visible-step limit, with 0 or less meaning no limit; with
        // max 5 and 5 visible steps the tip shows and nothing else happens.
        final int max = Settings.getConstructorMaxStepsCount(host);
        if (max > 0 && mConstructorModel != null && mConstructorModel.getVisibleStepsCount() >= max) {
            Utils.showToast(host, host.getString(R.string.constructor_steps_limit_alert, max),
                    ToastType.TIP);
            return;
        }

        // Leaving text mode first puts the selection on the last step, which is then passed to the
        // host with the collage view.
        if (mInEditTexts) {
            selectStep(mConstructorModel.getStepsSize() - 1);
        }

        if (host instanceof ConstructorActivity) {
            ((ConstructorActivity) host).selectStep(getClampedActiveIndex(), collageView2);
        }
    }

    /**
     * Ties the sticker editor to the host toolbar: while editing it opens an empty contextual
     * toolbar titled with the step number, and panel changes close it again.
     */
    private class ConstructorEditorToolbar implements EditPanel.EditorToolbar {
        final private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                    return;
                }
                AnalyticsEvent.editPanelEvent(getContext(), true, "EditPanel");
                handleBackPress();
            }
        };

        @Override
        public void setTitle(int mode) {
            // No toolbar is opened while text is being added.
            if (mInAddText ||
                    com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                return;
            }

            Activity host = getActivity();
            if (!(host instanceof ConstructorActivity)) {
                return;
            }

            ConstructorActivity chooseTemplateActivity = (ConstructorActivity) host;
            actionMode = new ToolbarActionMode(host, chooseTemplateActivity.actionToolbar,
                    new ActionMode.Callback() {
                        @Override
                        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                            return false;
                        }

                        @Override
                        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                            menu.clear();
                            return true;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode actionMode) {
                            // Cleared first; closing this toolbar also drops sticker focus and
                            // restores the plus button.
                            ConstructorResultFragment.this.actionMode = null;
                            if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                                return;
                            }
                            collageView2.clearFocus(false, false);
                            refreshProgressState();
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                            return false;
                        }
                    });
            // Same numbering as text mode in updateTitle: one past the last active step's visible
            // number, or 1 when it has none.
            Integer activeIndex = mConstructorModel.getActivePosition(mConstructorModel.getLastActiveIndex());
            if (activeIndex == null) {
                activeIndex = 1;
            } else {
                activeIndex += 1;
            }

            actionMode.setTitle(getString(R.string.constructor_edit_title, activeIndex));

            refreshResultMenu();
        }

        @Override
        public void setPanel(EditPanel editPanel) {
            // Each panel change ends text add; a steps panel receives the shared adapter, so the
            // same list carries over when panels are swapped.
            if (com.norvenia.stickers.utils.Utils.isDead(ConstructorResultFragment.this)) {
                return;
            }

            mInAddText = false;

            if (editPanel instanceof ConstructorResultFragment.StepsRootPanel) {
                stepsPanel = (ConstructorResultFragment.StepsRootPanel) editPanel;
                if (stepsAdapter != null) {
                    stepsPanel.setStepsAdapter(stepsAdapter);
                }
            }

            closeActionMode();

            refreshResultMenu();
        }

    }

    /**
     * Bottom panel holding the steps list; the adapter may arrive before or after the view, so
     * both onCreateView and setStepsAdapter call attachAdapter.
     */
    public static class StepsRootPanel extends com.norvenia.stickers.editor.EmptyRootPanel {

      private com.norvenia.photolab.adapters.ConstructorStepsAdapter stepsAdapter;
      public androidx.recyclerview.widget.RecyclerView recyclerView;

      @Override
      public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView = (androidx.recyclerview.widget.RecyclerView) view.findViewById(R.id.steps_panel);
        recyclerView.setItemAnimator(null);
        attachAdapter(); // if adapter exists - assign
        return view;
      }

      @Override
      public final int getTitleRes() {
        return R.string.empty_string;
      }

      @Override
      public final androidx.fragment.app.FragmentTransaction addToTransaction(androidx.fragment.app.FragmentTransaction ft) {
        return ft;
      }

      @Override
      public final int getLayoutRes() {
        return R.layout.constructor_steps_panel;
      }

      @Override
      public final android.os.Bundle collectChanges() {
        return null;
      }

      public final void setStepsAdapter(com.norvenia.photolab.adapters.ConstructorStepsAdapter stepsAdapter) {
        this.stepsAdapter = stepsAdapter;
        attachAdapter();
      }

      private void attachAdapter() {
        // Waits until both list and adapter exist, and skips when this adapter is already set, so
        // the touch helper is not attached twice to the same list.
        if (recyclerView == null || stepsAdapter == null
                || recyclerView.getAdapter() == stepsAdapter || com.norvenia.stickers.utils.Utils.isDead(this)) {
          return;
        }

        // initialize dragListener
        androidx.recyclerview.widget.ItemTouchHelper itemTouchHelper = new androidx.recyclerview.widget.ItemTouchHelper(stepsAdapter.touchCallback);
        // The helper feeds drags on the list to the adapter's touchCallback.
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(stepsAdapter);
      }
    }
}
