/*
 * Applies a post-processing effect on top of a finished main processing result. The bottom list
 * fragment picks effects, and the inner container shows either a progress fragment or a result
 * view. processEffect stops the running session and makes a new session id. It then checks on a
 * serial background executor that the main result file exists, and either reuses a cached result,
 * opens the multi-photo chooser, or starts OpeProcessor. The sticky EventBus handlers accept only
 * events whose session id matches mSessionId, update mResultInfo and redraw through
 * updateFragments. applyResult, or back, returns the ResultInfo and kind to the caller.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.PostprocessingActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.fragments.PostprocessingAnimatedDialogFragment;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.fragments.PostprocessingProgressFragment;
import com.norvenia.photolab.fragments.PostprocessingViewFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PostprocessingActivity extends ToolbarActivity {
    public static final String TAG = Utils.getTag(PostprocessingActivity.class);

    /**
     * Template whose main result is being post-processed. It is taken from the launch intent and
     * decides between the constructor and the regular analytics and navigation paths.
     */
    @State
    protected TemplateModel mTemplateModel;
    @State
    protected Postprocessing.Kind mPostprocessingKind;
    /**
     * When this is non-null, updateFragments shows the progress fragment even if mResultInfo is no
     * longer in progress. showPendingResult consumes it, so a finished result is shown once.
     */
    @State
    protected ProcessingProgressEvent mProcessingProgressEvent = null;
    @State
    protected ResultInfo mResultInfo;
    @State
    protected Bundle mCollageBundle;
    /**
     * Id of the processing session this screen currently listens to; events with any other id are
     * ignored. processEffect replaces it with a new id, and selectTab and cancelProcessing set it
     * back to the main result's session.
     */
    @State
    protected double mSessionId;
    /**
     * Finished effect results keyed by effect legacy id. processEffect reuses an entry instead of
     * reprocessing, and onDestroy checks whether the map is empty before it starts the cleaner
     * service.
     */
    @State
    protected HashMap<String, ProcessingResultEvent> mPostprocessingResults = new HashMap<>();
    @State
    protected AdType mAdType;
    /**
     * Set by applyResult. onDestroy then passes the last result URI to the cleaner service; while
     * it is false, it passes null.
     */
    @State
    protected boolean mPosteffectIsApplied = false;

    /**
     * Snapshot of the result shown before a new effect was chosen. rememberLastResult fills it,
     * and restoreLastResult puts it back and clears it.
     */
    @State
    ResultInfo.PostprocessingPosition mLastPosition;
    @State
    ProcessingResultEvent mLastEvent;

    @State
    protected boolean mUseCleaner;
    /**
     * Set once the user accepts the nations warning, so later effects in this screen skip the
     * dialog.
     */
    @State
    protected boolean mSkipNationsWarning;

    /**
     * Effect waiting for the chooser result with request code 8462; onActivityResult always clears
     * it.
     */
    @State
    ResultInfo.PostprocessingPosition mMultiPendingPosition;
    private CropNRotateModel[] cropModels;

    private PostprocessingListFragment listFragment;
    /**
     * Set in onPause and cleared in onResume. While it is set, showResult only marks the result as
     * pending.
     */
    private boolean isPaused;
    /**
     * Effect whose result already failed to load once. onImageLoadError reprocesses an effect only
     * while this field holds a different id.
     */
    private String lastEffectLegacyId;
    /**
     * Makes cancelProcessingIfLeaving stop the processor at most once, even though finish, onStop
     * and onDestroy all call it.
     */
    private boolean shouldCancelOnExit = true;
    @State
    protected boolean mNeedShowResult = false;

    public static Intent createPostprocessingIntent(Context context, ProcessingResultEvent event,
                                                    TemplateModel templateModel,
                                                    Bundle collageBundle,
                                                    Postprocessing.Kind kind,
                                                    AdType ad,
                                                    boolean useCleaner) {
        // The keys here must match the ones onCreate reads. templateModel must not be null,
        // because its title is read. onCreate finishes at once if the ResultInfo extra is missing.
        Intent intent = createIntent(context);
        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, templateModel);
        extras.putString(Intent.EXTRA_TITLE, templateModel.title);
        extras.putParcelable(ResultInfo.EXTRA, new ResultInfo(event));
        extras.putParcelable("EXTRA_COLLAGE", collageBundle);
        extras.putParcelable(Postprocessing.Kind.EXTRA, kind);
        extras.putParcelable(AdType.EXTRA, ad);
        extras.putBoolean("use_cleaner", useCleaner);
        intent.putExtras(extras);
        return intent;
    }

    public static Intent createIntent(Context context) {
        // Uses the portrait subclass when Utils.isPortraitApp is true; otherwise uses this class.
        return new Intent(context, Utils.isPortraitApp(context) ? PostprocessingActivityPortrait.class : PostprocessingActivity.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        // Sticky delivery can hand over an error that was posted before this screen registered.
        // The finished check and the session check drop errors for a dead screen or an older run.
        if (Utils.isActivityFinished(this)) {
            return;
        }
        if (event.sessionId != mSessionId) {
            return;
        }
        // The sticky event is removed only after the session check, so an error for another
        // session stays available to its own listener.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        // For any kind other than EFFECTS or CONSTRUCTOR, the source is "gif" (GIF.name()
        // lowercased with Locale.US). For those two kinds it is the selected tab's legacy id.
        String source = (!Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && !Postprocessing.Kind.CONSTRUCTOR.equals(mPostprocessingKind))
                ? Postprocessing.Kind.GIF.name().toLowerCase(Locale.US) : position.getAnalyticsTabLegacyId();

        // Constructor templates report through their own event with step indexes. Other templates
        // report with their legacy id and a COMBO or FX source type. Here the success flag is
        // false.
        if (mTemplateModel instanceof ConstructorModel) {
            AnalyticsEvent.constructorPostprocessingFinished(this,
                    position.effectLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
                    source,
                    ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
                    mResultInfo.getLastResultEvent(),
                    AdHelper.getPreloadManager(this).getNativeAdId(), false);
        } else {
            AnalyticsEvent.postprocessingFinished(this,
                    mTemplateModel.legacyId,
                    position.effectLegacyId,
                    position.effectPosition,
                    false,
                    source,
                    mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                    mResultInfo.getLastResultEvent().trackingInfo);
        }

        if (!Utils.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.ERROR);
        } else {
            ErrorLocalization.showError(getApplicationContext(), TAG, event.error);
        }
        // The selection goes back to the main result, and the progress fragment is replaced.
        cancelProcessing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent event) {
        // The result is cached before the finished and session checks, so a result from an older
        // session is still kept and a later processEffect for that effect reuses it. The key is
        // the first step's legacyId, and a repeat overwrites the older entry.
        mPostprocessingResults.put(event.steps.get(0).legacyId, event);

        if (Utils.isActivityFinished(this)) {
            return;
        }
        if (event.sessionId != mSessionId) {
            return;
        }
        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        // The state cannot accept a result, so the screen closes. The log text names the first
        // missing piece.
        if (mResultInfo == null || mTemplateModel == null || !mResultInfo.isInProgress()) {
            Log.e(TAG, mResultInfo == null ? "mResultEvent == null" : mTemplateModel == null ? "mTemplateModel == null" : "!this.mResultInfo.isInProgress()");
            ActivityCompat.finishAfterTransition(this);
            return;
        }

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        String source = (!Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) && !Postprocessing.Kind.CONSTRUCTOR.equals(mPostprocessingKind))
                ? Postprocessing.Kind.GIF.name().toLowerCase(Locale.US) : position.getAnalyticsTabLegacyId();

        if (mTemplateModel instanceof ConstructorModel) {
            ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex();
            AnalyticsEvent.constructorPostprocessingFinished(this,
                    position.effectLegacyId,
                    ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
                    source,
                    ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
                    mResultInfo.getLastResultEvent(),
                    AdHelper.getPreloadManager(this).getNativeAdId(), true);
        } else {
            AnalyticsEvent.postprocessingFinished(this,
                    mTemplateModel.legacyId,
                    position.effectLegacyId,
                    position.effectPosition,
                    true,
                    source,
                    mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                    mResultInfo.getLastResultEvent().trackingInfo);
        }

        // Marks the run DONE and keeps the last known progress and total; without an earlier
        // progress event, both are 0.
        mProcessingProgressEvent = new ProcessingProgressEvent(event.sessionId,
                ProcessingProgressState.DONE,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.progress : 0,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0);

        // The current result is saved before select replaces it, so showProBanner and
        // restoreLastResult can return to it.
        rememberLastResult();
        mResultInfo.select(position, event);
        // Clearing this for another effect lets a load failure of its result trigger one reprocess.
        if (lastEffectLegacyId != null && !lastEffectLegacyId.equals(position.effectLegacyId)) {
            lastEffectLegacyId = null;
        }

        // For free users, if the progress fragment accepts the DONE update (updateProgress returns
        // true), the result view is not shown here and only the list gets the new ResultInfo. In
        // every other case showResult runs, and it waits if the activity is paused.
        if (Utils.isFreeUser(this)) {
            Fragment progressFragment =
                    getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
            if (progressFragment instanceof PostprocessingProgressFragment &&
                    ((PostprocessingProgressFragment) progressFragment).updateProgress(mProcessingProgressEvent)) {
                if (listFragment != null) {
                    listFragment.setResultInfo(mResultInfo);
                }
            } else {
                showResult();
            }
        } else {
            showResult();
        }

        IAdPreloadManager preloadManager = AdHelper.getPreloadManager(this);
        // After a finished effect, constructor templates get onAdFailed and preload a rect ad.
        // Other templates get onAdLoaded and preload an interstitial.
        if (mTemplateModel instanceof ConstructorModel) {
            preloadManager.onAdFailed();
            preloadManager.preloadRect();
        } else {
            preloadManager.onAdLoaded();
            preloadManager.preloadInterstitial();
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingProgressEvent event) {
        if (Utils.isActivityFinished(this)) {
            return;
        }
        if (event.sessionId != mSessionId) {
            return;
        }

        // Removes this exact sticky instance. The value is stored in mProcessingProgressEvent, so
        // a progress fragment created later by updateFragments starts from it.
        EventBus.getDefault().removeStickyEvent(event);

        mProcessingProgressEvent = event;
        Fragment progressFragment = getSupportFragmentManager().findFragmentById(R.id.inner_fragment_container);
        if (progressFragment instanceof PostprocessingProgressFragment) {
            ((PostprocessingProgressFragment) progressFragment).updateProgress(event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent from the foreground notification does not replace the launch intent. Its
        // extras are still read as a fallback in setupToolbar.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    protected final int getBaseContentLayoutRes() {
        return R.layout.postprocessing;
    }

    @Override
    protected final void setupToolbar() {
        // Each @State value falls back to the launch intent extra while it is still null. The
        // title is constructor_select_effect for a ConstructorModel, add_animate for the GIF kind,
        // and add_art_style otherwise.
        super.clearToolbarMenu();

        int titleRes;
        TemplateModel model = mTemplateModel != null ? mTemplateModel :
                getIntent() != null ? getIntent().getParcelableExtra(TemplateModel.EXTRA) : mTemplateModel;

        Postprocessing.Kind postprocessingKind = mPostprocessingKind != null ? mPostprocessingKind :
                getIntent().getParcelableExtra(Postprocessing.Kind.EXTRA);

        if (model instanceof ConstructorModel) {
            titleRes = R.string.constructor_select_effect;
        } else {
            titleRes = postprocessingKind == Postprocessing.Kind.GIF ? R.string.add_animate : R.string.add_art_style;
        }
        super.setTitleRes(titleRes);
        setNavigationIcon(R.drawable.ic_back);
    }

    @Override
    public void onPause() {
        isPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        isPaused = false;
        super.onResume();
        if (mNeedShowResult) {
            showPendingResult();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without a ResultInfo there is nothing to post-process, so the activity closes before
            // any fragment is added.
            if (extras == null || !extras.containsKey(ResultInfo.EXTRA)) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }

            mUseCleaner = extras.getBoolean("use_cleaner");
            mTemplateModel = extras.getParcelable(TemplateModel.EXTRA);
            mPostprocessingKind = extras.getParcelable(Postprocessing.Kind.EXTRA);
            mResultInfo = extras.getParcelable(ResultInfo.EXTRA);
            mCollageBundle = extras.getParcelable("EXTRA_COLLAGE");
            mAdType = extras.getParcelable(AdType.EXTRA);

            // A cleaner started by an earlier instance is stopped so it does not run while this
            // screen needs its cached results.
            if (Utils.isServiceRunning(this, PostprocessingCacheCleanerService.class)) {
                stopService(new Intent(this, PostprocessingCacheCleanerService.class));
            }
            // A leftover sticky result would otherwise be delivered to the sticky handler as soon
            // as this instance registers.
            EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        } else {
            // On recreation the @State fields are already restored, so only the crop models, which
            // are saved by hand, are read back here.
            cropModels = Utils.getTypedArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.bottom_fragment_container);
        // After recreation the fragment manager already holds the list fragment, so it is reused
        // instead of adding a second one.
        if (fragment instanceof PostprocessingListFragment) {
            listFragment = (PostprocessingListFragment) fragment;
        } else {
            listFragment = PostprocessingListFragment.newInstance(mTemplateModel, mResultInfo, mPostprocessingKind);
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.bottom_fragment_container, listFragment, PostprocessingListFragment.TAG);
            ft.commitAllowingStateLoss();
        }

        // Fills the inner container with the progress or result fragment that matches the current
        // state.
        updateFragments();

        setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(boolean isUp) {
                if (mResultInfo != null) {
                    // While processing runs, back first cancels it. A second back, or the up
                    // arrow, returns RESULT_CANCELED with the current ResultInfo and kind.
                    if (isUp || !mResultInfo.isInProgress()) {
                        Intent intent = new Intent();
                        intent.putExtra(ResultInfo.EXTRA, mResultInfo);
                        intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
                        setResult(RESULT_CANCELED, intent);
                        ActivityCompat.finishAfterTransition(PostprocessingActivity.this);
                        return true;
                    }
                    cancelProcessing();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Registered on every create, so a PostprocessingAnimatedDialogFragment restored after
        // recreation calls this instance's listener.
        PostprocessingAnimatedDialogFragment.setApplyListener(this, animatedDialogListener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Empty or null crop models are not written, so onCreate's getTypedArray finds nothing and
        // cropModels stays unset.
        if (!Utils.isEmpty(cropModels)) {
            bundle.putParcelableArray(CropNRotateModel.TAG, cropModels);
        }
    }

    @Override
    protected final void onProVersionJustBought(boolean onStart, boolean onPause, boolean onInitDone) {
        super.onProVersionJustBought(onStart, onPause, onInitDone);

        // With no pending result, the screen goes back to the result shown before, because a pro
        // effect may have been chosen. Otherwise the pending result is shown now.
        if (mResultInfo == null || mProcessingProgressEvent == null) {
            restoreLastResult();
        } else {
            showResult();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // cancelProcessingIfLeaving acts only when isFinishing is true, so runs that outlive a
        // configuration change or a trip to the background keep going.
        cancelProcessingIfLeaving();
    }

    @Override
    public void onStop() {
        super.onStop();
        cancelProcessingIfLeaving();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cleaner runs only when the screen is really closing, the caller asked for it, and at
        // least one effect result was cached.
        if (isFinishing()) {
            cancelProcessingIfLeaving();
            if (mUseCleaner && !mPostprocessingResults.isEmpty()) {
                PostprocessingCacheCleanerService.start(this, !mPosteffectIsApplied ? null : mResultInfo.getLastResultEvent().resultUri);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result of the multi-photo chooser started in launchPhotoChooser
        if (requestCode == 8462) {

            // Crop models come back in the chooser result's extras. A cancelled chooser or empty
            // data leaves cropModels and the pending effect untouched, apart from clearing the
            // pending position.
            CropNRotateModel[] models = data != null && data.getExtras() != null ? Utils.getTypedArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class) : null;
            if (!Utils.isEmpty(models)) {
                cropModels = models;
                if (mMultiPendingPosition != null) {
                    ProcessingResultEvent event = mPostprocessingResults.get(mMultiPendingPosition.effectLegacyId);
                    CompositionStep step;
                    boolean cropModelChanged = true;
                    // If the cached result for the pending effect was made from the same crops,
                    // cropModelChanged stays false, and processEffect then reuses that result
                    // instead of reprocessing.
                    if (event != null && (step = event.getCompositionStep()) != null &&
                            step.isContentEquals(models)) {
                        cropModelChanged = false;
                    }
                    processEffect(mMultiPendingPosition, cropModelChanged, null);
                }
            }
            mMultiPendingPosition = null;
        }
    }

    private void cancelProcessingIfLeaving() {
        // Runs only while an effect is in progress and the activity is finishing. Clearing
        // shouldCancelOnExit keeps the later calls from onStop or onDestroy from stopping the
        // session again.
        if (mResultInfo != null && mResultInfo.isInProgress() &&
                shouldCancelOnExit && isFinishing()) {

            shouldCancelOnExit = false;
            OpeProcessor.stop(this, mSessionId);
        }
    }

    /**
     * For a free user choosing a pro effect, opens the pro banner and goes back to the result that
     * was shown before.
     */
    public final void showProBanner(ResultInfo.PostprocessingPosition position) {
        if (Utils.isFreeUser(this) &&
                position.templateModel != null &&
                position.templateModel.isPro) {
            startActivity(ProBannerActivity.buildIntent(this));
            restoreLastResult();
        }
    }

    /**
     * Redraws the title, the list and the inner container from mResultInfo. Nothing happens until
     * both mResultInfo and the list fragment exist. The title is the selected effect's localized
     * title, or the generic text when no effect template is selected.
     */
    final void updateFragments() {
        if (mResultInfo == null || listFragment == null) {
            return;
        }
        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();
        setTitleText(position.templateModel != null ? LocalizedString.getLocalized(this, position.templateModel.title) :
                getString(mTemplateModel instanceof ConstructorModel ? R.string.constructor_select_effect :
                        (mPostprocessingKind == Postprocessing.Kind.GIF ? R.string.add_animate : R.string.add_art_style)), 0);
        listFragment.setResultInfo(mResultInfo);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragmentToReplace = fm.findFragmentById(R.id.inner_fragment_container);

        ToolbarFragment fragment;
        String fragmentTag;

        // A live progress fragment whose event is not DONE is kept and only gets the latest
        // progress. If its event is null or DONE, a new progress fragment replaces it.
        if (mResultInfo.isInProgress() || mProcessingProgressEvent != null) {
            if (fragmentToReplace instanceof PostprocessingProgressFragment) {
                PostprocessingProgressFragment ppf = (PostprocessingProgressFragment) fragmentToReplace;
                ProcessingProgressEvent event = ppf.getProgressEvent();
                if (event != null &&
                        event.state != ProcessingProgressState.DONE) {
                    if (mProcessingProgressEvent != null) {
                        ppf.updateProgress(mProcessingProgressEvent);
                    }
                    return;
                }
            }
            boolean isConstructor = mTemplateModel instanceof ConstructorModel;
            fragment = PostprocessingProgressFragment.newInstance(isConstructor);
            if (mProcessingProgressEvent != null) {
                ((PostprocessingProgressFragment) fragment).updateProgress(mProcessingProgressEvent);
            }
            fragmentTag = PostprocessingProgressFragment.TAG;
        } else {
            // An existing result view is updated in place rather than replaced.
            if (fragmentToReplace instanceof PostprocessingViewFragment) {
                ((PostprocessingViewFragment) fragmentToReplace).updateContent(mResultInfo, mCollageBundle);
                return;
            }
            fragment = PostprocessingViewFragment.newInstance(mResultInfo, mCollageBundle, mPostprocessingKind);
            fragmentTag = PostprocessingViewFragment.TAG;
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.inner_fragment_container, fragment, fragmentTag);
        ft.commitAllowingStateLoss();
    }

    /**
     * The checks run in this order: photo limit, nations warning, pro gate. Then the current
     * session is stopped and a new one is made. Once the main result file is confirmed to exist,
     * the cached result is used when present and force is false; otherwise the effect is
     * processed. force also sends a multi-photo effect back to the chooser.
     */
    public final void processEffect(final ResultInfo.PostprocessingPosition position, boolean force, ImageView snapshotToHide) {
        if (mResultInfo == null || position.templateModel == null) {
            return;
        }

        TemplateModel templateModel = position.templateModel;

        // Up to 9 photos in total, the message names 8
        int remainImages = 9 - mResultInfo.mainProcessingResult.getPhotoCount();
        // For example, a main result with 3 photos leaves 9 - 3 = 6, so an effect needing 7 photos
        // is refused with a toast.
        if (templateModel.maxPhotos > remainImages) {
            Utils.showToast(this, getString(R.string.post_process_max_photos, 8), ToastType.MESSAGE);
            return;
        }

        // Nations warning dialog, unless already accepted
        if (!mSkipNationsWarning && position.templateModel.hasNationsWarning()) {
            // If the dialog is shown, this call ends. Accepting sets the skip flag and calls
            // processEffect again with the same arguments. If show returns false, processing
            // continues without the dialog.
            boolean shown = NationsWarningDialogFragment.show(this, templateModel.id, true, new NationsWarningDialogFragment.Callback() {
                @Override
                public void onButtonClicked(int which) {
                    if (Utils.isActivityFinished(PostprocessingActivity.this)) {
                        return;
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        mSkipNationsWarning = true;
                        PostprocessingActivity.this.processEffect(position, force, snapshotToHide);
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            if (shown) {
                return;
            }
        }

        // Pro effect for a free user: show the pro banner instead
        if (Utils.isFreeUser(this) &&
                (templateModel != null) &&
                templateModel.isPro) {
            startActivity(ProBannerActivity.createIntent(this));
            return;
        }

        // Captured before rememberLastResult clears cropModels inside onPostExecute.
        final CropNRotateModel[] models = cropModels;

        // Stopping the old session before the new id is made means its late events fail the
        // session check.
        OpeProcessor.stop(this, mSessionId);

        if(!position.effectLegacyId.equals(lastEffectLegacyId)) {
            lastEffectLegacyId = null;
        }
        // Every callback below compares against this snapshot. Another processEffect call replaces
        // mSessionId, which turns this task into a no-op.
        mSessionId = BaseEvent.newSessionId();

        final double sessionId = mSessionId;
        final boolean forcePhotoChooser = force;

        AsyncTask<Uri, ?, Boolean> task = new AsyncTask<Uri, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Uri... params) {
                // Returns null when this task is stale; onPostExecute treats null as "do nothing".
                if (Utils.isActivityFinished(PostprocessingActivity.this) || isCancelled() ||
                        sessionId != mSessionId) {
                    return null;
                }
                File file = new File(params[0].getPath());
                return file.isFile();
            }

            @Override
            protected void onPostExecute(Boolean isFileExist) {
                if (isCancelled() || sessionId != mSessionId || isFileExist == null) {
                    return;
                }
                // Without the main result file nothing can be post-processed, so the user goes
                // back to the main screen (constructor) or the photo chooser, and this screen
                // closes.
                if (!isFileExist && !Utils.isActivityFinished(PostprocessingActivity.this)) {
                    ErrorLocalization.showError(PostprocessingActivity.this, TAG, new FileNotFoundException());
                    Intent intent = mTemplateModel instanceof ConstructorModel
                            ? MainActivity.createIntent(PostprocessingActivity.this)
                            : NewPhotoChooserActivity.createIntent(PostprocessingActivity.this, mTemplateModel);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    return;
                }

                if (Utils.isActivityFinished(PostprocessingActivity.this)) {
                    return;
                }

                rememberLastResult();

                ProcessingResultEvent event = mPostprocessingResults.get(position.effectLegacyId);
                if (event == null || forcePhotoChooser) {

                    if (!Utils.isOnline(PostprocessingActivity.this)) {
                        Utils.showToast(PostprocessingActivity.this, R.string.no_connection, ToastType.MESSAGE);
                        return;
                    }

                    // A multi-photo effect with no crops yet opens the chooser, seeded with one
                    // model built from the main result. onActivityResult resumes processing.
                    if (templateModel.isMultiTemplate() && Utils.isEmpty(models)) {
                        CropNRotateModel[] cropModels;
                        ProcessingResultEvent mainEvent = mResultInfo.mainProcessingResult;

                        CropNRotateModel model;
                        // A constructor result with no source URI seeds the chooser with its first
                        // original crop model. Any other result seeds it from the main result's
                        // URIs with an explicit crop rect from 0 to 1 on both axes.
                        if (Utils.isEmptyUri(mainEvent.sourceUri) && mTemplateModel instanceof ConstructorModel) {
                            CropNRotateModel[] srcCrops = ((ConstructorModel) mTemplateModel).getOriginalModels();
                            model = new CropNRotateModel(srcCrops[0].uriPair, srcCrops[0].cropNRotate, true, false);
                        } else {
                            model = new CropNRotateModel(
                                    new ImageUriPair(mainEvent.sourceUri, mainEvent.resultUri, mainEvent.sourceUri),
                                    new CropNRotateBase(), true, false);
                            model.cropNRotate.cropRect = new RectF(0, 0, 1, 1);
                        }

                        cropModels = new CropNRotateModel[]{model};

                        launchPhotoChooser(position, cropModels, forcePhotoChooser, snapshotToHide);
                        resumeTime = SystemClock.elapsedRealtime();
                        return;
                    }
                    // Selecting the position without a result puts mResultInfo into the
                    // in-progress state. The PREPARING event makes updateFragments show the
                    // progress fragment.
                    mResultInfo.select(position);
                    mProcessingProgressEvent = new ProcessingProgressEvent(sessionId, ProcessingProgressState.PREPARING);

                    String source = (!Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) &&
                            !Postprocessing.Kind.CONSTRUCTOR.equals(mPostprocessingKind))
                            ? Postprocessing.Kind.GIF.name().toLowerCase(Locale.US)
                            : position.getAnalyticsTabLegacyId();

                    if (mTemplateModel instanceof ConstructorModel) {
                        AnalyticsEvent.constructorPostprocessingStarted(PostprocessingActivity.this,
                                position.effectLegacyId,
                                ((ConstructorModel) mTemplateModel).getAnalyticsActiveIndex(),
                                source,
                                ((ConstructorModel) mTemplateModel).getAnalyticsMaxStepsIndex(),
                                mResultInfo.getLastResultEvent(),
                                AdHelper.getPreloadManager(PostprocessingActivity.this).getNativeAdId());
                    } else {
                        AnalyticsEvent.postprocessingStarted(PostprocessingActivity.this,
                                mTemplateModel.legacyId,
                                position.effectLegacyId,
                                position.effectPosition,
                                source,
                                mTemplateModel instanceof CompositionModel ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                                mResultInfo.getLastResultEvent().trackingInfo,
                                AdHelper.getPreloadManager(PostprocessingActivity.this).getRectAdId());
                    }

                    CropNRotateModel[] cropModels;
                    // Crop models are passed only for multi-photo effects; single-photo effects
                    // get null.
                    if (templateModel.isMultiTemplate()) {
                        cropModels = models;
                    } else {
                        cropModels = null;
                    }
                    OpeProcessor.startPostprocessing(PostprocessingActivity.this,
                            mSessionId,
                            templateModel,
                            mTemplateModel,
                            mResultInfo.mainProcessingResult,
                            false,
                            cropModels);
                } else {
                    // The cached result is shown directly, with no progress stage. Free users
                    // choosing a pro effect get the banner instead.
                    mProcessingProgressEvent = null;
                    mResultInfo.select(position, event);

                    if (Utils.isFreeUser(PostprocessingActivity.this) &&
                            (templateModel != null) &&
                            templateModel.isPro) {
                        showProBanner(position);
                        return;
                    }
                }

                if (!Utils.isActivityFinished(PostprocessingActivity.this)) {
                    updateFragments();
                }
            }

        };
        task.executeOnExecutor(Utils.SERIAL_EXECUTOR, mResultInfo.mainProcessingResult.resultUri);
    }

    public final void launchPhotoChooser(ResultInfo.PostprocessingPosition position,
                                         CropNRotateModel[] cropModels,
                                         boolean forcePhotoChooser,
                                         ImageView snapshotToHide) {
        TemplateModel t = position.templateModel;

        // Only multi-photo templates open the chooser; other templates leave the state unchanged.
        // The result comes back through onActivityResult with request code 8462, and
        // snapshotToHide gives the transition options.
        if (t != null && t.isMultiTemplate()) {
            mMultiPendingPosition = position;
            AnalyticsEvent.postprocessingPhotoChooserOpened(this, mTemplateModel.legacyId, t.legacyId, forcePhotoChooser);
            ActivityCompat.startActivityForResult(
                    this,
                    NewPhotoChooserActivity.createCropIntent(this, t, cropModels),
                    8462,
                    Utils.getTransitionOptions(this, snapshotToHide).toBundle());
            resumeTime = SystemClock.elapsedRealtime();
        }
    }

    public final void onImageLoadError(Uri uri, Exception cause) {
        if (Utils.isActivityFinished(this)) {
            return;
        }
        if (mTemplateModel == null || mResultInfo == null) {
            return;
        }
        // If the main result image cannot load, the whole flow restarts, just as it does when the
        // file is missing in processEffect.
        if (mResultInfo.mainProcessingResult.resultUri.equals(uri)) {
            ErrorLocalization.showError(getApplicationContext(), TAG, cause);
            Intent intent = mTemplateModel instanceof ConstructorModel
                    ? MainActivity.createIntent(this)
                    : NewPhotoChooserActivity.createIntent(this, mTemplateModel);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (!mResultInfo.isInProgress() && mResultInfo.getLastResultEvent().resultUri.equals(uri)) {
            ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

            // The first FileNotFoundException for an effect drops its cache entry and reprocesses
            // it. If the same effect fails again (lastEffectLegacyId now matches), or the cause is
            // another error, the tab's main result is shown instead.
            if (!position.effectLegacyId.equals(lastEffectLegacyId) && cause instanceof FileNotFoundException) {
                mPostprocessingResults.remove(position.effectLegacyId);
                mResultInfo.select(position);
                processEffect(position, false, null);
            } else {
                selectTab(position);
            }

            lastEffectLegacyId = position.effectLegacyId;
        }
    }

    public final void applyResult(boolean viaAnimatedButton) {
        if (mResultInfo == null) {
            return;
        }
        // Image results apply at once. Other kinds first open the animated dialog, whose positive
        // button calls applyResult(true) and skips this check.
        if (viaAnimatedButton || mResultInfo.getLastResultEvent().kind == ProcessingResultEvent.Kind.IMAGE) {
            // Tells onDestroy to pass the applied result's URI to the cleaner service.
            mPosteffectIsApplied = true;

            Intent intent = new Intent();
            intent.putExtra(ResultInfo.EXTRA, mResultInfo);
            intent.putExtra(Postprocessing.Kind.EXTRA, (Parcelable) mPostprocessingKind);
            setResult(RESULT_OK, intent);

            // Constructor templates finish without the shared-element transition; others finish
            // after it.
            if (mTemplateModel instanceof ConstructorModel) {
                finish();
            } else {
                ActivityCompat.finishAfterTransition(this);
            }
        } else {
            PostprocessingAnimatedDialogFragment.newInstance(this, mTemplateModel instanceof ConstructorModel, animatedDialogListener);
        }
    }

    public final void selectTab(final ResultInfo.PostprocessingTabPosition position) {
        if (mResultInfo == null) {
            return;
        }

        // An in-progress effect is stopped before the session goes back to the main result, so its
        // late events fail the session check.
        if (mResultInfo.isInProgress()) {
            OpeProcessor.stop(this, mSessionId);
        }

        mSessionId = mResultInfo.mainProcessingResult.sessionId;

        // Selects the tab with the main result as its content, so the tab shows the unprocessed
        // image.
        mResultInfo.select(new ResultInfo.PostprocessingPosition(position.tabPosition, position.tabLegacyId),
                mResultInfo.mainProcessingResult);
        mProcessingProgressEvent = null;

        if (Utils.isActivityFinished(this)) {
            return;
        }
        updateFragments();
    }

    public final void cancelProcessing() {
        // Does nothing unless an effect is in progress, so calling it twice is harmless.
        if (mResultInfo == null || !mResultInfo.isInProgress()) {
            return;
        }

        OpeProcessor.stop(this, mSessionId);
        mResultInfo.cancelProcessing();
        mSessionId = mResultInfo.mainProcessingResult.sessionId;
        mProcessingProgressEvent = null;

        if (Utils.isActivityFinished(this)) {
            return;
        }

        // Skipped once the activity is finished; the stop call above has already been sent by
        // then.
        stopService(new Intent(this, OpeProcessor.class));

        updateFragments();
    }

    /**
     * Also clears the pending chooser position and crop models, so callers that still need the
     * crops must read them first, as processEffect does.
     */
    final void rememberLastResult() {
        if (mResultInfo == null) {
            mLastPosition = null;
            mLastEvent = null;
        } else {
            mLastPosition = mResultInfo.getLastResultPosition();
            mLastEvent = mResultInfo.getLastResultEvent();
        }
        mMultiPendingPosition = null;
        cropModels = null;
    }

    private void restoreLastResult() {
        if (mResultInfo == null) {
            return;
        }
        // The snapshot is used once and cleared. Without one, the selection falls back to the tab
        // of the last result, showing the main result.
        if (mLastPosition != null && mLastEvent != null) {
            mResultInfo.select(mLastPosition, mLastEvent);
            mLastPosition = null;
            mLastEvent = null;
            mProcessingProgressEvent = null;
            updateFragments();
        } else {
            selectTab(mResultInfo.getLastResultPosition());
        }
    }

    public final Set<String> getPostprocessingResultIds() {
        // A read-only view, so later cache changes show through it but callers cannot change the
        // cache.
        return Collections.unmodifiableSet(mPostprocessingResults.keySet());
    }

    public final void showResult() {
        new StringBuilder("showResult mIsPaused = ").append(isPaused);
        // While paused, showing is deferred by setting mNeedShowResult, and onResume calls
        // showPendingResult.
        mNeedShowResult = isPaused;
        if (!isPaused) {
            showPendingResult();
        }
    }

    private void showPendingResult() {
        // A null progress event means the result was already shown or processing was cancelled, so
        // a second call does nothing.
        if (mProcessingProgressEvent == null) {
            return;
        }

        mProcessingProgressEvent = null;

        ResultInfo.PostprocessingPosition position = mResultInfo.getSelectedEffectPosition();

        if (Utils.isFreeUser(this) &&
                position.templateModel != null &&
                position.templateModel.isPro) {
            mResultInfo.getLastResultEvent();
            showProBanner(position);
        } else {
            updateFragments();

            // The tip appears only for the EFFECTS kind, when exactly one effect result is cached
            // and that result is not a video.
            if (Postprocessing.Kind.EFFECTS.equals(mPostprocessingKind) &&
                    mPostprocessingResults.size() == 1 &&
                    mResultInfo.getLastResultEvent().kind != ProcessingResultEvent.Kind.VIDEO) {
                Utils.showToast(this, R.string.post_process_previous_hint, ToastType.TIP);
            }
        }
    }

    /**
     * Registered in onCreate and also passed to newly created dialogs. A positive click applies
     * the result whatever its kind.
     */
    private final DialogInterface.OnClickListener animatedDialogListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,  int which) {
                    if (Utils.isActivityFinished(PostprocessingActivity.this)) {
                        return;
                    }
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        applyResult(true);
                    }
                }
            };

}
