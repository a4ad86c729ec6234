/*
 * Screen that drives one sticker-generation run and shows its progress. startProcessing builds a
 * single CropNRotateModel from the model's default image and starts OpeProcessor under a fresh
 * mSessionId. EventBus handlers then accept only progress, result and error events carrying that
 * id; registration runs from onStart to onStop, so sticky events are delivered on each start.
 * Image-kind progress events are stacked and shown one by one in an ImageSwitcher. showResult is
 * the central decision point: it stores results, shows an error dialog, and then finishes back to
 * the parent tab, refreshes the views or starts a new run. cancelProcessingIfNeeded stops the
 * service at most once, and only after the fragment has finished.
 */
package com.norvenia.photolab.wastickers.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.photolab.wastickers.WAProcessingProgressEvent;
import com.norvenia.photolab.wastickers.WAProcessingStickersEvent;
import com.norvenia.photolab.wastickers.WAStickersChangedEvent;
import com.norvenia.photolab.wastickers.WAStickersModel;
import com.norvenia.photolab.wastickers.services.WACacheCheckerCleanerService;

import icepick.State;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Stack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WAStickersProcessingFragment extends ToolbarFragment {
    public static final String TAG = Utils.getTag(WAStickersProcessingFragment.class);

    /**
     * Template passed to OpeProcessor.startWAStickers on every run started by startProcessing.
     */
    public static final TemplateModel GENERATE_STICKERS_MODEL = new StubModel(TemplateModel.WA_GENERATE_STICKERS_TEMPLATE_ID, "wa_generate_stickers");
    /**
     * setProgressDescription cycles through these two strings by step modulo 2.
     */
    static final int[] PROGRESS_DESCRIPTIONS = new int[]{R.string.progress_description_4, R.string.progress_description_0};

    //in msec
    long nextPreviewTime;
    /**
     * When true, startProcessing sends a "generate_more" parameter and skips clearing cached
     * stickers and replacing the default image.
     */
    @State
    protected boolean mGenerateMore;
    @State
    protected Throwable mError;
    /**
     * Every event handler drops events whose sessionId differs from this value. A new id is taken
     * on each start and when a lost run is restarted, so late events from the old run are ignored.
     */
    @State
    protected double mSessionId;
    @SuppressWarnings("WeakerAccess")
    @State
    protected ProcessingErrorEvent mErrorEvent;
    /**
     * Last accepted progress event; updateContent reapplies it through setProgress.
     */
    @State
    protected WAProcessingProgressEvent mProcessingProgressEvent;
    /**
     * Set when startProcessing launches the service and cleared when a result or error arrives. It
     * prevents a second start and gates cancellation.
     */
    @State
    boolean mInProcessing;
    /**
     * Set once control goes back to the parent tab; cancelProcessingIfNeeded only stops the
     * service after this.
     */
    boolean finished;
    /**
     * Cleared on the first stop request, so OpeProcessor.stop is sent at most once.
     */
    private boolean cancelAllowed = true;

    private WAStickersModel stickersModel;

    private WAProcessingStickersEvent stickersEvent;
    /**
     * Source images; only the first element becomes the default image in startProcessing. Saved by
     * hand in onSaveInstanceState.
     */
    private CropNRotateModel models[];
    private boolean paused;
    private WAProcessingProgressEvent currentProgressEvent;
    /**
     * Error currently displayed; updateViews shows the retry button instead of the progress views
     * while it is non-null.
     */
    private Throwable pendingError;

    ImageSwitcher imageSwitcher;
    TextView statusText;
    private TextView progressText;
    private ProgressBar progressBar;
    private View retryButton;
    /**
     * Image progress events not yet previewed. loadNextPreview pops them, so the newest arrival is
     * shown first.
     */
    final Stack<WAProcessingProgressEvent> progressEvents = new Stack<>();

    public static Intent createMainActivityIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    public static WAStickersProcessingFragment newInstance(double sessionId, CropNRotateModel[] models) {
        return createInstance(sessionId, models, false);
    }

    public static WAStickersProcessingFragment newGenerateMoreInstance(double sessionId) {
        return createInstance(sessionId, null, true);
    }

    /**
     * Arguments written here are read back by onViewCreated on first creation; generate-more
     * instances carry a null models array.
     */
    private static WAStickersProcessingFragment createInstance(double sessionId, CropNRotateModel models[], boolean generateMore) {
        WAStickersProcessingFragment fragment = new WAStickersProcessingFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("session_id", sessionId);
        bundle.putBoolean("generate_more", generateMore);
        bundle.putParcelableArray(CropNRotateModel.TAG, models);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sticky handler. While paused, the event is parked in mErrorEvent and replayed from onResume.
     * Otherwise it is wrapped as a result event with no stickers and one error entry, so
     * showResult's error-dialog path handles it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        new StringBuilder("handle(").append(String.valueOf(event)).append(")");

        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }
        // Removing the sticky copy stops it from being delivered again on the next register in
        // onStart.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        if (paused) {
            mErrorEvent = event;
            return;
        }

        mInProcessing = false;
        Throwable error = event.error;
        LinkedHashMap<Settings.WASticker, Throwable> errors = new LinkedHashMap<>(1);
        errors.put(new Settings.WASticker(), error);
        handle(new WAProcessingStickersEvent(mSessionId, new HashMap<>(), errors));
    }

    /**
     * This sticky event is not removed here; showResult removes it after handling.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(WAProcessingStickersEvent event) {
        new StringBuilder("handle(").append(String.valueOf(event)).append("), current sessionId=").append(mSessionId);

        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }
        mInProcessing = false;
        this.stickersEvent = event;
        showResult(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(WAProcessingProgressEvent event) {
        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }
        // Removed so that a later register does not replay an old progress step.
        EventBus.getDefault().removeStickyEvent(event);
        mProcessingProgressEvent = event;
        setProgress(event);
    }

    /**
     * Non-sticky, so only changes made while the fragment is registered trigger a refresh.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(final WAStickersChangedEvent event) {
        if (Utils.isDead(this)) return;
        updateContent();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wa_stickers_processing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        stickersModel = WAStickersModel.getCurrent(context);

        view.findViewById(R.id.drawer_toggle_btn).setOnClickListener(this::onDrawerToggleClick);

        imageSwitcher = view.findViewById(R.id.imageSwitcher);
        statusText = view.findViewById(android.R.id.text1);
        progressText = view.findViewById(android.R.id.progress);
        progressBar = view.findViewById(R.id.progressBar);
        Drawable indicatorDrawable = progressBar.getIndeterminateDrawable();
        if (indicatorDrawable != null) {
            indicatorDrawable.setColorFilter(0xFF2CB842, PorterDuff.Mode.SRC_IN);
        }
        retryButton = view.findViewById(R.id.retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Utils.isDead(WAStickersProcessingFragment.this)) {
                    onRetry();
                }
            }
        });

        // Runs before any state is applied; the views guard themselves against missing fields.
        updateViews();

        if (savedInstanceState != null) {
            models = Utils.getTypedArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            // consumeStickersEvent may deliver a sticky result, and its handler runs showResult,
            // which clears stickersEvent and, for a matching session, mInProcessing. needStart is
            // therefore true whenever no result is still held.
            boolean needStart = stickersEvent == null &&
                    (!consumeStickersEvent() || stickersEvent == null);

            // The flag says a run is active, but the service is gone and no result came. A new
            // session id makes any late events from the old run be ignored, and showResult with
            // nothing held falls through to startProcessing.
            if (needStart && mInProcessing &&
                    !Utils.isServiceRunning(context, OpeProcessor.class)) {
                //service is not running and no result event has arrived
                double oldSessionId = mSessionId;
                mSessionId = BaseEvent.newSessionId();
                mInProcessing = false;
                new StringBuilder("start OpeProcessor service (old sessionId=").append(oldSessionId)
                        .append(", new sessionId=").append(mSessionId).append(")");
                showResult(false);
            }
            return;
        }

        Bundle intentExtras = getArguments();
        if (intentExtras != null && intentExtras.containsKey("session_id")) {
            mGenerateMore = intentExtras.getBoolean("generate_more");
            mSessionId = intentExtras.getDouble("session_id");

            CropNRotateModel[] modelsExtras = Utils.getTypedArray(intentExtras, CropNRotateModel.TAG, CropNRotateModel[].class);
            // A null or empty array in the arguments leaves models unchanged, so generate-more
            // instances rely on the stored default image.
            if (!Utils.isEmptyArray(modelsExtras)) {
                models = modelsExtras;
            }

            // A matching sticky result is handled first. The following showResult then sees no
            // held event and no error and starts processing.
            consumeStickersEvent();
            showResult(false);

        } else {
            Log.e(TAG, "Empty intent extras!");
            finishToParent();
        }
    }

    private void onDrawerToggleClick(View v) {
        if (Utils.isDead(this)) {
            return;
        }
        ((ToolbarActivity) getActivity()).toggleDrawer();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only IMAGE results are queued, and an event identical to the current one is skipped, so
     * updateContent reapplying mProcessingProgressEvent does not queue it twice.
     */
    private void setProgress(WAProcessingProgressEvent event) {
        if (event != null && currentProgressEvent != event && event.result.kind == ProcessingResultEvent.Kind.IMAGE) {
            progressEvents.push(event);
            new StringBuilder("setProgress push ").append(event.result.resultUri).append("; total=").append(progressEvents.size());
        }
        currentProgressEvent = event;
        updateViews();
    }

    /**
     * A non-null error discards the current progress and all queued previews; a null error leaves
     * them in place.
     */
    private void setError(Throwable t) {
        pendingError = t;
        if (t != null) {
            currentProgressEvent = null;
            progressEvents.clear();
        }
        updateViews();
    }

    /**
     * Once any preview is queued, the fourth description is always shown. Otherwise the step picks
     * an entry: ticks 1–5 give step 0 and index 0, ticks 6–11 give index 1, and tick 12 gives
     * index 0 again.
     */
    private void setProgressDescription(int step) {
        if (Utils.isDead(this) || statusText == null) {
            return;
        }
        int stringId = !progressEvents.isEmpty()
                ? R.string.progress_description_4
                : PROGRESS_DESCRIPTIONS[step % PROGRESS_DESCRIPTIONS.length];
        statusText.setText(stringId);
    }

    private void updateViews() {
        // The views are null until onViewCreated, and events can arrive before that.
        if (Utils.isDead(this) || retryButton == null
                || progressBar == null || statusText == null
                || progressText == null || imageSwitcher == null) {
            return;
        }

        retryButton.setVisibility(pendingError != null ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(pendingError == null ? View.VISIBLE : View.GONE);
        progressText.setVisibility(pendingError == null ? View.VISIBLE : View.GONE);
        imageSwitcher.setVisibility(pendingError == null && currentProgressEvent != null
                ? View.VISIBLE : View.GONE);

        // Removing before posting keeps at most one ticker pending on the progress bar.
        progressBar.removeCallbacks(descriptionTicker);
        if (pendingError == null) {
            setProgressDescription(0);
            progressBar.postDelayed(descriptionTicker, 1000);

            // An empty string is shown while there is no progress event or it reports itself
            // invalid.
            String text = currentProgressEvent == null || !currentProgressEvent.isValid() ? "" :
                    currentProgressEvent.getProgressText();
            progressText.setText(text);

            loadNextPreview();
        } else {
            statusText.setText(ErrorLocalization.getErrorMessage(getContext(), pendingError));
        }
    }

    private final Runnable descriptionTicker = new Runnable() {
        // Counts runs across all posts, so the description advances over time instead of resetting
        // with each updateViews.
        private int tick;

        @Override
        public void run() {
            if (Utils.isDead(WAStickersProcessingFragment.this) || statusText == null) return;
            setProgressDescription((++tick) / 6);
        }
    };

    final Runnable nextPreviewRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.isDead(WAStickersProcessingFragment.this)) return;
            loadNextPreview();
        }
    };

    /**
     * Throttled by nextPreviewTime. Starting a load blocks further loads for 6 s; a successful
     * load moves the gate to 2 s later and schedules another attempt; a failure opens the gate at
     * once. Nothing loads while the switcher is hidden.
     */
    final void loadNextPreview() {
        if (progressEvents.isEmpty() || Utils.isDead(this)
                || imageSwitcher == null
                || imageSwitcher.getVisibility() != View.VISIBLE
                || SystemClock.uptimeMillis() <= nextPreviewTime
                ) return;

        Context context = getContext();
        // The switcher's hidden child receives the bitmap; showNext brings it into view only after
        // the load succeeds.
        final ImageView imageView = (ImageView) imageSwitcher.getNextView();

        // The event is popped before loading, so a failed preview is not retried.
        final Uri uri = progressEvents.pop().result.resultUri;
        new StringBuilder("nextPreview load ").append(uri).append("; total=").append(progressEvents.size());

        // Decodes at most 512×512 with both caches bypassed, center-cropped with 24 dp rounded
        // corners. The per-uri signature keys each request to its uri.
        Glide.with(this)
                .asBitmap()
                .load(uri)
                .downsample(DownsampleStrategy.AT_MOST)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .override(512, 512)
                .signature(GlideUtils.signatureFor(uri))
                .transform(new CenterCrop(), new RoundedCorners(Utils.dpToPx(24)))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onResourceReady(Bitmap o, Object o2, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        if (Utils.isDead(WAStickersProcessingFragment.this)) {
                            return false;
                        }

                        new StringBuilder("nextPreview onResourceReady ").append(uri)
                                .append("; total=").append(progressEvents.size());
                        imageSwitcher.showNext();
                        nextPreviewTime = SystemClock.uptimeMillis() + 2000;
                        // Schedules the next preview attempt at the moment the 2 s gate opens.
                        imageSwitcher.postDelayed(nextPreviewRunnable, 2000);

                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean isFirstResource) {
                        new StringBuilder("nextPreview onException ").append(uri)
                                .append("; total=").append(progressEvents.size());
                        // Resets the throttle so the next call loads immediately; no retry is
                        // scheduled from here.
                        nextPreviewTime = 0;
                        return false;
                    }
                })
                .into(imageView);
        nextPreviewTime = SystemClock.uptimeMillis() + 6000;
    }

    /**
     * Empties the sticker model, persists the empty state and starts the cache checker/cleaner
     * service.
     */
    public final void resetStickers(Context context) {
        stickersModel.clear();
        WAStickersModel.save(context, stickersModel);
        WACacheCheckerCleanerService.start(context, false);
    }

    final void startProcessing() {
        Context context = getContext();
        Bundle params = null;

        if (mGenerateMore) {
            params = new Bundle();
            params.putBoolean("generate_more", true);
        } else {
            // Previously cached stickers are cleared only when no run is active, so a restart
            // during a run keeps them.
            if (!mInProcessing && stickersModel.hasCachedStickers(context)) resetStickers(context);
            if (!Utils.isEmptyArray(models)) {
                stickersModel.defaultImage = new WAImage(models[0]);
            }
        }

        // A run already in progress is never started again. Without a default image, images stays
        // null, nothing starts and mInProcessing stays false.
        if (!mInProcessing) {
            WAStickersModel model = stickersModel;

            CropNRotateModel[] images = null;
            if (model.defaultImage != null) {
                images = new CropNRotateModel[1];
                WAImage defaultImage = model.defaultImage;
                CropNRotateBase cropNRotateBase = new CropNRotateBase();
                // The crop rectangle spans 0 to 1 on both axes.
                cropNRotateBase.cropRect = new RectF(0, 0, 1, 1);
                images[0] = new CropNRotateModel(
                        new ImageUriPair(new SizedImageUri(Uri.parse(defaultImage.sourceUri), null),
                                Utils.toUri(defaultImage.cacheUri), !Utils.isEmptyText(defaultImage.remoteUri) ?
                                new SizedImageUri(Uri.parse(defaultImage.remoteUri), null) : null),
                        cropNRotateBase, false, false);
            }

            if (!Utils.isEmptyArray(images)) {
                // Each start gets a new id, so events from any earlier run are ignored from here
                // on.
                mSessionId = BaseEvent.newSessionId();
                OpeProcessor.startWAStickers(context, mSessionId, GENERATE_STICKERS_MODEL, images, params);
                mInProcessing = true;
                updateContent();
            }
        }
    }

    /**
     * With forceRetry true, showResult starts a new run unless a success has just been recorded.
     */
    public final void onRetry() {
        showResult(true);
        updateContent();
    }

    /**
     * After handling any held result the outcome is one of these. A success without errors
     * finishes to the parent. With forceRetry, a new run starts. Without it, a held event or a
     * stored error only refreshes the views (the dialog decides what comes next). With neither, a
     * new run starts.
     */
    private void showResult(boolean forceRetry) {
        Context context = getContext();
        boolean isSuccess = false;
        String errorStr = null;

        if (stickersEvent != null) {
            boolean hasStickers = stickersEvent.hasResults();
            boolean hasErrors = stickersEvent.hasErrors();

            if (hasStickers) {
                stickersModel.addProcessingResults(context, stickersEvent);
                // Partial results are stored but count as failure, so the error dialog still
                // appears.
                isSuccess = !hasErrors;
            }

            if (hasErrors) {
                boolean network = Utils.isOnline(context);
                // The change-photo choice is offered only when online and the event reports fatal
                // errors; otherwise the dialog offers retry.
                final boolean showRetryAndChange = network && stickersEvent.hasFatalErrors();

                String message;
                if (!network) {
                    message = getString(R.string.no_connection);
                } else {
                    message = stickersEvent.buildErrorMessage(context);
                }

                errorStr = message;

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                        .setMessage(message)
                        .setCancelable(false);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Utils.isDead(WAStickersProcessingFragment.this)) {
                            return;
                        }

                        // In the change-photo variant, both buttons clear the stickers. Positive
                        // reopens the photo chooser on the parent tab, and negative returns to it.
                        if (showRetryAndChange) {
                            resetStickers(context);
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                WAStickersTabFragment tabFragment = (WAStickersTabFragment) getParentFragment();
                                if (!Utils.isDead(tabFragment)) {
                                    tabFragment.showResultFragment();
                                    tabFragment.openPhotoChooser(true);
                                    finished = true;
                                    cancelProcessingIfNeeded();
                                }
                            } else {
                                finishToParent();
                            }
                        } else {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startProcessing();
                            } else {
                                finishToParent();
                            }
                        }
                    }
                };

                if (showRetryAndChange) {
                    builder.setPositiveButton(R.string.wa_stickers_change_photo, listener)
                            .setNegativeButton(R.string.cancel, listener);
                } else {
                    builder.setPositiveButton(R.string.mixes_error_retry, listener)
                            .setNegativeButton(R.string.cancel, listener);
                }

                builder.show();
            }

            // Success is reported as the absence of errors, even when stickers were stored.
            AnalyticsEvent.waStickersProcessingResult(context, !hasErrors, errorStr);
        }

        Throwable error = mError;
        WAProcessingStickersEvent event = stickersEvent;

        // Removing the sticky result keeps the next register from redelivering it and running
        // showResult again.
        EventBus.getDefault().removeStickyEvent(WAProcessingStickersEvent.class);
        stickersEvent = null;
        mError = null;

        if (isSuccess) {
            finishToParent();
        } else if (error != null && !forceRetry || event != null) {
            if (forceRetry) {
                startProcessing();
            } else {
                updateContent();
            }
        } else {
            startProcessing();
        }
    }

    /**
     * Returns true whenever a sticky result exists, even when its session does not match and
     * handle ignores it.
     */
    private boolean consumeStickersEvent() {
        WAProcessingStickersEvent event = EventBus.getDefault().getStickyEvent(WAProcessingStickersEvent.class);
        if (event != null) {
            handle(event);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        // While paused, the error handler defers to mErrorEvent instead of showing a dialog.
        paused = true;
        progressBar.removeCallbacks(descriptionTicker);
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();

        if (pendingError == null) {
            progressBar.removeCallbacks(descriptionTicker);
            // The description ticker stops in onPause and restarts here unless an error is shown.
            progressBar.postDelayed(descriptionTicker, 1000);
        }

        // Replays an error that arrived while paused, now with paused cleared, so it is processed
        // rather than parked again.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }

        updateContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // models is not a saved-state field, so it is stored here and read back in onViewCreated.
        outState.putParcelableArray(CropNRotateModel.TAG, models);
    }

    private void updateContent() {
        if (Utils.isDead(this)) {
            return;
        }
        Context context = getContext();

        // Only used for the debug string below; the refresh does not depend on it.
        boolean hasAnyStickers = stickersModel.hasCachedStickers(context);

        new StringBuilder("updateFragmentContent() hasAnyStickers = ").append(hasAnyStickers)
                .append("; mInProcessing = ").append(mInProcessing).append("; mError = ").append(mError);

        // Progress and error views are reapplied only while a run is active or an error is stored.
        if (mInProcessing || mError != null) {
            setProgress(mProcessingProgressEvent);
            setError(mError);
        }
    }

    /**
     * Does nothing without a live parent tab fragment, so finished stays false and the run is not
     * cancelled.
     */
    public final void finishToParent() {
        WAStickersTabFragment tabFragment = (WAStickersTabFragment) getParentFragment();
        if (Utils.isDead(tabFragment)) {
            return;
        }

        tabFragment.showResultFragment();
        finished = true;
        cancelProcessingIfNeeded();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering delivers any matching sticky progress, result or error events right away.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
        // Stops the service only if the fragment has already finished; otherwise the run continues
        // in the background.
        cancelProcessingIfNeeded();
    }

    @Override
    public void onDestroy() {
        cancelProcessingIfNeeded();
        super.onDestroy();
    }

    /**
     * The service is stopped only when a run is active, the fragment has finished and no stop has
     * been sent yet.
     */
    final void cancelProcessingIfNeeded() {
        if (!mInProcessing) {
            return;
        }

        Context context = getContext();
        if (cancelAllowed && finished) {
            cancelAllowed = false;
            OpeProcessor.stop(context, mSessionId);
        }
    }
}
