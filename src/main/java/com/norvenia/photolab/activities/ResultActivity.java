/*
 * Shows the progress of an image-processing session and then its result, and routes the user to
 * the screens that follow. Processing runs in OpeProcessor and reports back through sticky
 * EventBus events: progress, result and error. Events are accepted only when their sessionId
 * equals mSessionId, and each accepted event is removed from the bus. The content frame holds a
 * ResultProgressFragment until a result exists and the progress event has been dropped; after that
 * it holds a ResultFragment. Postprocessing and sharing are launched for a result and come back
 * through onActivityResult. The processor is stopped once, when the activity finishes without a
 * result for its current session.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.BuildConfig;
import com.norvenia.aiportraits.R;
import com.norvenia.photo.opeapi.exceptions.InvalidRectangle;
import com.norvenia.photo.opeapi.exceptions.NoSuchTemplate;
import com.norvenia.photolab.activities.portrait.ResultActivityPortrait;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.fragments.ResultFragment;
import com.norvenia.photolab.fragments.ResultProgressFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.utils.FileExtension;

import icepick.State;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements ToolbarCreator through createToolbar, which builds toolbars for text dialogs from
 * this activity's toolbar layout.
 */
public class ResultActivity extends ToolbarActivity implements EditTextDialogFragment.ToolbarCreator {

    public static final String LOG_TAG = Utils.getTag(ResultActivity.class);

    @State
    protected
    TemplateModel mTemplate;
    /**
     * The starting value has session -1 and state PREPARING. Being non-null, it keeps
     * updateFragmentContent on the progress branch until a result arrives and showResultFragment
     * clears it.
     */
    @State
    protected
    ProcessingProgressEvent mProcessingProgressEvent = new ProcessingProgressEvent(-1,
            ProcessingProgressState.PREPARING);
    @State
    protected
    ProcessingResultEvent mResultEvent;
    @State
    protected
    String mMovieText;
    /**
     * Identifies the processing run this screen listens to. It is replaced with a fresh id when
     * processing restarts and when a share or save is launched, so events from an earlier run are
     * ignored.
     */
    @State
    protected
    double mSessionId;
    @State
    protected
    boolean mWatermarkRemoved;
    @State
    protected
    CompositionModel mCreatedComposition;
    @State
    protected
    Bundle mCreatedCompositionCollageBundle;
    /**
     * Set when a postprocessing screen returns OK, and cleared by ApplyLastResultTask on success.
     * While it is non-null, a recreated activity re-applies it.
     */
    @State
    protected
    ResultInfo mReturnResultInfo;
    @State
    protected
    Postprocessing.Kind mReturnPostprocessingKind;
    /**
     * Holds an error that arrived while the activity was paused, until onResume handles it.
     */
    @State
    protected
    ProcessingErrorEvent mErrorEvent;
    @State
    protected
    AdType mAdType;
    @State
    protected
    String mLastPostprocessingTemplateLegacyId = null;
    @State
    protected
    boolean mDontShowRateUsDialog = false;
    /**
     * True when showResult was called while paused. onResume then shows the result fragment.
     */
    @State
    protected
    boolean mNeedShowResult = false;
    @State
    protected
    boolean mIsFromSimilar;
    private CropNRotateModel[] mCropNRotateModels;
    /**
     * Becomes true once onResume has had to make the add view visible again. It forces
     * updateFragmentContent to rebuild the result fragment even when the tracking info has not
     * changed.
     */
    private boolean mAddViewShown = false;
    private boolean mIsPaused;
    /**
     * Guards maybeStopOpeProcessor so that the stop request is sent at most once, even though
     * finish, onStop and onDestroy all call it.
     */
    private boolean mCanStopOpeProcessor = true;
    /**
     * A delegate for menu presenter callbacks, forwarded by ResultMenuPresenterCallback. It is
     * cleared whenever the content fragment is swapped.
     */
    public MenuPresenter.Callback mMenuCallback;
    /**
     * A delegate stored by this class's setOnMenuItemClickListener override.
     * ResultMenuItemClickListener gives it first chance at each click, and it is cleared when the
     * content fragment is swapped.
     */
    Toolbar.OnMenuItemClickListener mToolbarMenuItemClickListener;

    /**
     * Portrait mode selects the ResultActivityPortrait subclass, so every entry point should build
     * its intent here.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Utils.isPortraitMode(context) ? ResultActivityPortrait.class : ResultActivity.class);
    }

    public static Intent createIntentWithSession(Context context, double sessionId, TemplateModel template,
                                                 CropNRotateModel[] cropNRotateModels, AdType adType,
                                                 boolean isFromSimilar) {
        Intent intent = createIntent(context);
        intent.putExtra("from_similar", isFromSimilar);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(CropNRotateModel.TAG, cropNRotateModels);
        // The cast selects the Parcelable overload of putExtra, matching the getParcelable read in
        // onCreate.
        intent.putExtra(AdType.EXTRA, (Parcelable) adType);
        // With CLEAR_TOP, an existing instance already in the task is reused and receives the
        // intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "handle(" + event + ")");
        }
        // Events for another session, or arriving while finishing, are ignored. They are not
        // removed, so they stay sticky on the bus.
        if (Utils.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return;
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);
        if (mIsPaused) {
            // handled again in onResume
            mErrorEvent = event;
            return;
        }

        Throwable throwable = event.error;
        ErrorLocalization.showError(getApplicationContext(), LOG_TAG, throwable);
        Intent intent;
        // Invalid-rectangle errors, I/O errors and launches from the similar flow only close this
        // screen. For any other error, NoSuchTemplate goes to the main screen and everything else
        // reopens the photo chooser for the same template.
        if (!(throwable instanceof InvalidRectangle) && !(throwable instanceof IOException) && !mIsFromSimilar) {
            if (throwable instanceof NoSuchTemplate) {
                intent = MainActivity.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
            intent = NewPhotoChooserActivity.createIntent(this, mTemplate);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // This is reached for the chooser route and for the errors that only close the screen.
        finish();
    }

    @TargetApi(17)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent event) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "handle(" + event + "), current sessionId=" + mSessionId);
        }
        if (Utils.isFinishingOrDestroyed(this) || event.sessionId != mSessionId) return;
        // The event is removed by class, so a sticky result from any session is dropped once this
        // session's result is accepted.
        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        mResultEvent = event;
        // The result is recorded as a DONE progress state, keeping the last known progress and
        // total, or 0 and 0 when there was no progress event.
        mProcessingProgressEvent = new ProcessingProgressEvent(mResultEvent.sessionId, ProcessingProgressState.DONE,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.progress : 0,
                mProcessingProgressEvent != null ? mProcessingProgressEvent.total : 0);
        boolean progressUpdated = false;
        // In the free version, the progress fragment gets first chance. If its updateProgress
        // returns true, showResult is not called here.
        if (Utils.isFreeVersion(this)) {
            Fragment progressFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            progressUpdated = progressFragment instanceof ResultProgressFragment
                    && ((ResultProgressFragment) progressFragment).updateProgress(mProcessingProgressEvent);
        }
        if (!progressUpdated) {
            showResult();
        }
        // onAdClosed is always signalled; an interstitial is preloaded only when the result is
        // neither MP4 nor GIF.
        IAdPreloadManager preloadManager = AdHelper.getPreloadManager(this);
        preloadManager.onAdClosed();

        final String ext = FileExtension.getExtension(event.resultUri);
        if (!FileExtension.isMp4(ext) && !FileExtension.isGif(ext)) {
            preloadManager.preloadInterstitial();
        }
    }

    @TargetApi(17)
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingProgressEvent event) {
        // Progress is also ignored until mTemplate is set, and such events stay sticky for later
        // delivery.
        if (Utils.isFinishingOrDestroyed(this) || event.sessionId != mSessionId || mTemplate == null) return;
        // Unlike the result handler, this removes the specific event instance rather than every
        // sticky event of that class.
        EventBus.getDefault().removeStickyEvent(event);
        mProcessingProgressEvent = event;
        Fragment progressFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (progressFragment instanceof ResultProgressFragment) {
            ((ResultProgressFragment) progressFragment).updateProgress(event);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents flagged from_foreground_notification, and null intents, leave the current
        // intent, and so its session extras, in place.
        if (intent == null || intent.getBooleanExtra("from_foreground_notification", false)) {
            return;
        }
        setIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentBackground(R.color.default_background);

        Bundle extras;
        // On recreation the @State fields are expected to be in place. The only value restored
        // here by hand is the crop models.
        if (savedInstanceState != null) {
            mCropNRotateModels = Utils.getTypedArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);

            // A result held from before means the caller should again receive RESULT_FIRST_USER.
            if (hasResultEvent()) {
                setResult(RESULT_FIRST_USER);
            }

            // Pending postprocessing takes priority over everything else and is simply started
            // again.
            if (mReturnResultInfo != null) {
                startPostprocessingWithResult(mReturnResultInfo, mReturnPostprocessingKind);
            } else if (!hasResultEvent() && (!handleStickyResult() || !hasResultEvent())
                    && !Utils.isServiceRunning(this, OpeProcessor.class)) {
                // Reached when no result is held, none was obtained through handleStickyResult, and
                // the service is not running. Processing restarts under a fresh session id so that
                // events from the old run are ignored.
                double oldSessionId = mSessionId;
                mSessionId = BaseEvent.newSessionId();
                OpeProcessor.start(this, mSessionId, mTemplate, mCropNRotateModels);
                mLastPostprocessingTemplateLegacyId = null;
                if (BuildConfig.DEBUG) {
                    Log.d(LOG_TAG, "start OpeProcessor service (old sessionId=" + oldSessionId +
                            ", new sessionId=" + mSessionId + ")");
                }
            } else if (hasResultEvent()) {
                updateFragmentContent();
            }
        } else if ((extras = getIntent().getExtras()) != null && extras.containsKey("session_id")) {
            // A fresh launch takes its session, template, crop models, movie text and similar-flow
            // flag from the extras built by createIntentWithSession.
            mSessionId = extras.getDouble("session_id");
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            mCropNRotateModels = Utils.getTypedArray(extras, CropNRotateModel.TAG, CropNRotateModel[].class);
            mMovieText = extras.getString("movie_text");
            // The ad type is kept only when Utils.ensureUnlockedInApp returns true; otherwise it
            // is null.
            mAdType = Utils.ensureUnlockedInApp(this) ? ((AdType) extras.getParcelable(AdType.EXTRA)) : null;
            mIsFromSimilar = extras.getBoolean("from_similar");

            // handle result just in case
            if (hasResultEvent() || !handleStickyResult() || !hasResultEvent()) {
                // Skipped only when handleStickyResult delivered a result for this session, because
                // handle has already updated the content in that case.
                updateFragmentContent();
            }
        } else {
            Log.e(LOG_TAG, "Empty intent extras!");
            finish();
            return;
        }

        // The private sHasPermanentMenuKey field on ViewConfiguration is set to false through
        // reflection, so the system reports no hardware menu key. Any failure, such as the field
        // being absent, is only printed.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Menu presenter callbacks are routed through ResultMenuPresenterCallback, which forwards
        // them to mMenuCallback.
        super.setMenuCallbacks(new ResultMenuPresenterCallback(this));

        // Back presses go to ResultBackPressedListener, which jumps from progress to result when a
        // result is already held.
        super.setOnBackPressedListener(new ResultBackPressedListener(this));
    }

    /**
     * Passes the ProcessingResultEvent returned by removeStickyEvent to handle. Returns false only
     * when that value is null.
     */
    private boolean handleStickyResult() {
        // Returning true does not mean mResultEvent was set, because handle ignores events from
        // other sessions. That is why both callers check hasResultEvent again.
        ProcessingResultEvent event = EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);
        if (event == null) {
            return false;
        }
        handle(event);
        return true;
    }

    @Override
    public void onPause() {
        // Set before super.onPause, so that events arriving during or after the pause are
        // deferred.
        mIsPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        mIsPaused = false;
        super.onResume();
        // A deferred error is replayed now that the screen is visible, then forgotten.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }
        // The add view is hidden before shared-element transitions and made visible again here
        // when the user returns.
        View addView = findViewById(R.id.add);
        if (addView != null && addView.getVisibility() != View.VISIBLE) {
            addView.setVisibility(View.VISIBLE);
            mAddViewShown = true;
        }
        if (mAddViewShown)
            updateFragmentContent();
        if (mNeedShowResult)
            showResultFragment();
    }

    /**
     * Chooses the content fragment from the held state. A result with no progress event shows
     * ResultFragment; anything else shows ResultProgressFragment.
     */
    final void updateFragmentContent() {
        if (Utils.isFinishingOrDestroyed(this)) return;
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "updateFragmentContent(): " + mResultEvent);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (hasResultEvent() && !hasProgressEvent()) {
            if (mTemplate == null) return;
            // A pro template in the free version leads to the pro banner instead of the result,
            // and this activity closes.
            if (Utils.isFreeVersion(this) && mTemplate.isPro) {
                startActivity(ProBannerActivity.buildIntent(this));
                setResult(RESULT_FIRST_USER);
                finish();
                return;
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            Fragment resultFragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (resultFragment != null) {
                // The current fragment is kept as it is only when the add view was never re-shown,
                // the fragment is a ResultFragment, and its tracking info equals the result's. Any
                // other case rebuilds it.
                if (!(mAddViewShown || !(resultFragment instanceof ResultFragment) || !(mResultEvent.trackingInfo.equals(((ResultFragment) resultFragment)
                        .getTrackingInfo())))) return;
                if (BuildConfig.DEBUG) {
                    Log.d(LOG_TAG, "remove " + resultFragment.getTag());
                }
                ft.remove(resultFragment);
            }
            // getResultFragmentBundle runs before the commit, so the new fragment receives the old
            // one's collage state. commitAllowingStateLoss lets this run after state has been
            // saved, for example from a background task callback.
            ft.replace(R.id.content_frame,
                    ResultFragment.newInstance(mSessionId, mTemplate, mResultEvent.resultUri, mResultEvent.trackingInfo, getResultFragmentBundle(), mResultEvent.faceStatus, mAdType, mCropNRotateModels),
                    ResultFragment.TAG).commitAllowingStateLoss();
            // Delegates installed by the previous fragment no longer apply once it is replaced.
            clearToolbarCallbacks();
        } else {
            Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
            if (!(fragment instanceof ResultProgressFragment)) {
                fragment = ResultProgressFragment.newInstance(mTemplate, mAdType, mSessionId);
                fragmentManager.beginTransaction().replace(R.id.content_frame,
                        fragment, ResultProgressFragment.logTag).commitAllowingStateLoss();
                clearToolbarCallbacks();
            }
            if (mProcessingProgressEvent != null) {
                // The cast is valid because fragment was replaced above if needed. If the progress
                // fragment does not take a DONE update, the result is shown directly.
                if (!((ResultProgressFragment) fragment).updateProgress(mProcessingProgressEvent) && mProcessingProgressEvent.state == ProcessingProgressState.DONE)
                    showResult();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the getTypedArray read in onCreate; the crop models are not @State.
        outState.putParcelableArray(CropNRotateModel.TAG, mCropNRotateModels);
    }

    final Bundle getResultFragmentBundle() {
        Fragment resultFragment = getSupportFragmentManager().findFragmentByTag(ResultFragment.TAG);
        if (resultFragment instanceof ResultFragment) {
            Bundle bundle = ((ResultFragment) resultFragment).saveCollageState();
            // Returns a clone of the fragment's bundle, so later changes to the fragment's own
            // bundle do not alter what callers pass on. It returns null when no ResultFragment
            // exists or it saved no state.
            return bundle != null ? (Bundle) bundle.clone() : null;
        }
        return null;
    }

    @Override
    public final void inflateToolbarMenu(int groupId) {
        super.inflateToolbarMenu(groupId);
        // The superclass setter is called directly, because this class's override only stores the
        // listener in mToolbarMenuItemClickListener.
        super.setOnMenuItemClickListener(new ResultMenuItemClickListener(this));
    }

    final void setAddViewVisible(boolean visible) {
        View addView = findViewById(R.id.add);
        if (addView != null) {
            addView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * A listener set from outside becomes a delegate that ResultMenuItemClickListener consults
     * first, instead of replacing the toolbar listener.
     */
    @Override
    public final void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        mToolbarMenuItemClickListener = listener;
    }

    private void clearToolbarCallbacks() {
        mToolbarMenuItemClickListener = null;
        mMenuCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 7867 is the request code used when ResultMenuItemClickListener opens ShareActivity. A
        // null data resets the watermark and composition fields.
        if (requestCode == 7867) {
            mWatermarkRemoved = data != null && data.getBooleanExtra("wm_removed", false);
            mCreatedComposition = (data != null && data.hasExtra("created_mix")) ?
                    ((CompositionModel) data.getParcelableExtra("created_mix")) : null;
            // The collage bundle is kept only together with a created composition.
            mCreatedCompositionCollageBundle = (data != null && mCreatedComposition != null) ?
                    data.getBundleExtra("created_mix_collage") : null;
        } else if (requestCode == 51967) {
            // 51967 is the request code used by startPostprocessing. Only OK or CANCELED results
            // that carry a ResultInfo are handled; other results are ignored.
            if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && data != null && data.hasExtra(ResultInfo.EXTRA)) {
                ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);

                // Cancel is logged using the last applied effect id, and the current content is
                // refreshed without applying anything.
                if (resultCode == RESULT_CANCELED) {
                    ResultInfo.PostprocessingTabPosition selectedTabPosition = resultInfo.getSelectedTabPosition();
                    AnalyticsEvent.postprocessingCancel(this, mTemplate.legacyId, mLastPostprocessingTemplateLegacyId,
                            kind == Postprocessing.Kind.EFFECTS ? selectedTabPosition.getAnalyticsTabLegacyId() : Postprocessing.Kind.GIF.name().toLowerCase(Locale.US),
                            (mTemplate instanceof CompositionModel) ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX,
                            resultInfo.getLastResultEvent().trackingInfo);
                    updateFragmentContent();
                } else {
                    mCreatedComposition = null;
                    // Stored in @State before the task starts, so a recreation during the work
                    // runs it again from onCreate.
                    mReturnResultInfo = resultInfo;
                    mReturnPostprocessingKind = kind;

                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment instanceof ResultFragment) {
                        ((ResultFragment) fragment).clearImage();
                    }
                    startPostprocessingWithResult(resultInfo, kind);
                }
            }
        } else {
            // Other request codes go to the content fragment first and then to the superclass.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void startPostprocessingWithResult(ResultInfo resultInfo, Postprocessing.Kind kind) {
        final long startTime = System.currentTimeMillis();
        // startTime is taken just before execution, so the reported duration covers the task's
        // whole run.
        new ApplyLastResultTask(this, resultInfo, startTime, kind).executeOnExecutor(Utils.SERIAL_EXECUTOR, resultInfo);
    }

    @Override
    public final void onGroupItemSelected(GroupRecyclerViewAdapter.PositionInfo info) {
        // Choosing anything outside aboutGroup suppresses the rate-us dialog in finish.
        if (info.adapter != aboutGroup) {
            mDontShowRateUsDialog = true;
        }
        super.onGroupItemSelected(info);
    }

    @Override
    public void finish() {
        // The rate-us check applies only when a result is held and the progress fragment is not
        // showing.
        if (hasResultEvent() && !(getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultProgressFragment)) {
            // When the rate-us dialog is shown, finishing is abandoned and the activity stays
            // open. Pro templates in the free version never show it.
            if (!(Utils.isFreeVersion(this) && mTemplate != null && mTemplate.isPro) && RateUsDialogFragment.showIfNeeded(this, mDontShowRateUsDialog)) {
                return;
            }
            setResult(RESULT_FIRST_USER);
        }
        super.finish();
        // This is called after super.finish so that isFinishing() is already true inside the
        // check.
        maybeStopOpeProcessor();
    }

    @Override
    public void onStop() {
        super.onStop();
        maybeStopOpeProcessor();
    }

    @Override
    public void onDestroy() {
        maybeStopOpeProcessor();
        super.onDestroy();
    }

    private void maybeStopOpeProcessor() {
        // The processor is stopped only while finishing, and only once, whichever of finish,
        // onStop or onDestroy gets here first.
        if (!mCanStopOpeProcessor || !isFinishing()) return;
        // A result for the current session means processing is complete and needs no stop. After a
        // share assigns a new session id, this check no longer matches, so the stop is sent for
        // the new id.
        if (hasResultEvent() && mSessionId == mResultEvent.sessionId) return;
        mCanStopOpeProcessor = false;
        OpeProcessor.stop(this, mSessionId);
    }

    public final void startPostprocessing(Postprocessing.Kind kind) {
        // Nothing is launched without a live activity, a result and a template, or right after a
        // resume.
        if (Utils.isFinishingOrDestroyed(this) || !hasResultEvent() || mTemplate == null || wasResumedRecently()) {
            return;
        }

        // Stamps resumeTime at launch, paired with the wasResumedRecently guard above, as the
        // share and save path also does.
        resumeTime = SystemClock.elapsedRealtime();

        Intent intent = PostprocessingActivity.createPostprocessingIntent(this, mResultEvent,
                mTemplate, getResultFragmentBundle(), kind, mAdType, true);

        Pair<View, String>[] sharedElements = null;
        final View imageView = findViewById(R.id.collageView);
        if (imageView != null) {
            // The add view is hidden for the shared-element transition on "collage" and shown
            // again in onResume.
            setAddViewVisible(false);
            sharedElements = new Pair[]{new Pair<>(imageView, "collage")};
        }
        ActivityOptionsCompat options = Utils.makeTransitionOptions(this, sharedElements);
        ActivityCompat.startActivityForResult(this, intent, 51967, options.toBundle());
    }

    /**
     * Returns the inflated root together with its toolbar. The back button is
     * android.R.id.button1, and the title is set from a string resource.
     */
    @Override
    public final Pair<View, Toolbar> createToolbar(ViewGroup parent, int drawable, View.OnClickListener backListener, int title) {
        View toolbarLayout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.toolbar, parent, false);
        Toolbar toolbar = toolbarLayout.findViewById(R.id.toolbar);
        final ImageButton button = toolbar.findViewById(android.R.id.button1);
        button.setImageResource(drawable);
        button.setOnClickListener(backListener);
        ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);

        return Pair.create(toolbarLayout, toolbar);
    }

    public final void showResult() {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "showResult mIsPaused = " + mIsPaused);
        }
        // While paused, the request is remembered and carried out in onResume; otherwise the
        // result is shown now.
        mNeedShowResult = mIsPaused;
        if (!mIsPaused) {
            showResultFragment();
        }
    }

    private void showResultFragment() {
        //drop the progress event
        mProcessingProgressEvent = null;
        // With progress set to null, updateFragmentContent switches to the result fragment.
        updateFragmentContent();
    }

    /**
     * A purchase re-runs showResult, so updateFragmentContent checks the pro-template rule again.
     */
    @Override
    protected final void onProVersionJustBought(boolean premiumJustBought, boolean inappJustRestored, boolean subscription) {
        showResult();
    }

    final boolean hasResultEvent() {
        return mResultEvent != null;
    }

    /**
     * While this is true, updateFragmentContent keeps the progress fragment even when a result is
     * held.
     */
    final boolean hasProgressEvent() {
        return mProcessingProgressEvent != null;
    }

}
