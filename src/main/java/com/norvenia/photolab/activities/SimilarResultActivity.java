/*
 * Hosts SimilarResultFragment for one processing session and relays OpeProcessor events to it. The
 * session id, template, crop models and ad type come from the launch intent or from saved state.
 * Sticky EventBus events for the matching session either pass the result to the fragment or show
 * the error and close the screen. On a recreation with no result and no OpeProcessor running, it
 * restarts processing under a new session id. Finishing clears the sticky result and stops the
 * processor once, unless this session's result has arrived.
 */
package com.norvenia.photolab.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.SimilarResultActivityPortrait;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.fragments.SimilarResultFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SimilarResultActivity extends ToolbarActivity {
    public static final String TAG = Utils.tagOf(SimilarResultActivity.class);

    /**
     * Events are matched to this activity by exact equality with this double.
     */
    @State
    protected double mSessionId;
    @State
    protected TemplateModel mTemplate;
    @State
    protected ProcessingErrorEvent mErrorEvent;
    @State
    protected AdType mAdType;

    /**
     * Latest result for this session, null until one arrives. Its presence decides the result code
     * and whether the processor is stopped.
     */
    protected ProcessingSimilarResultEvent similarResultEvent;

    private CropNRotateModel[] cropModels;
    /**
     * True between onPause and onResume, so an error arriving then is kept instead of shown.
     */
    private boolean paused;
    private boolean resultSent;
    /**
     * Cleared after the first stop request, so OpeProcessor.stop runs at most once.
     */
    private boolean processorPending = true;


    public static Intent createIntent(Context context) {
        final boolean isPortrait = Utils.shouldHoldPortraitOrientation(context);
        Class<?> clazz = isPortrait ? SimilarResultActivityPortrait.class : SimilarResultActivity.class;
        return new Intent(context, clazz);
    }

    /**
     * onCreate reads these extras back; without "session_id" the activity finishes at once.
     */
    public static Intent createResultIntent(Context context, double sessionId, TemplateModel template, CropNRotateModel[] cropModels, AdType adType) {
        Intent intent = createIntent(context);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(CropNRotateModel.TAG, cropModels);
        intent.putExtra(AdType.EXTRA, (Parcelable) adType);
        return intent;
    }
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        new StringBuilder("handle(").append(String.valueOf(event)).append(")");
        if (Utils.isActivityClosed(this)) return;

        // Errors from other sessions are ignored, and their sticky copy stays on the bus.
        if (event.sessionId == mSessionId) {
            // Removed before the paused check, so the copy kept in mErrorEvent, not the bus,
            // delivers the error after resume.
            EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);
            if (paused) {
                mErrorEvent = event;
                return;
            }
            Throwable error = event.error;
            ErrorLocalization.showError(getApplicationContext(), TAG, error);
            ActivityCompat.finishAfterTransition(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    @TargetApi(17)
    public void handle(ProcessingSimilarResultEvent event) {
        new StringBuilder("handle(").append(String.valueOf(event)).append("), current sessionId=").append(mSessionId);
        if (Utils.isActivityClosed(this)) return;

        // Results from another session are dropped; a matching one is stored and pushed into the
        // fragment at once.
        if (event.sessionId == mSessionId) {
            similarResultEvent = event;
            this.updateFragmentContent();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // A relaunch from the foreground notification keeps the current intent and its extras.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    protected final void setupToolbar() {
        super.setupToolbar();
        setTitleRes(R.string.similar_result_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentBackground(R.color.default_background);

        if (savedInstanceState != null) {
            cropModels = Utils.getTypedArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            if (similarResultEvent != null) {
                setResult(1);
            }

            // With no result held, the sticky bus event is tried first. A new session starts only
            // if that gives nothing and OpeProcessor is not running, so a processor still at work
            // keeps its session.
            if (similarResultEvent == null && (!handleStickySimilarResult() || similarResultEvent == null)
                    && !Utils.isServiceRunning(this, OpeProcessor.class)) {
                // the processor isn't running: restart it with a new session
                double oldSessionId = mSessionId;
                mSessionId = BaseEvent.newSessionId();
                OpeProcessor.startSimilar(this, mSessionId, mTemplate, cropModels);
                new StringBuilder("start OpeProcessor service (old sessionId=").append(oldSessionId)
                        .append(", new sessionId=").append(mSessionId).append(")");
                return;
            }
            // Still no result, but the processor is running: the fragment is built later in
            // onResume.
            if (similarResultEvent == null) {
                return;
            }
        }
        else {
            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            mSessionId = extras.getDouble("session_id");
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            cropModels = Utils.getTypedArray(extras, CropNRotateModel.TAG, CropNRotateModel[].class);
            // The ad type is kept only when Utils.ensureUnlockedInApp returns true; otherwise it
            // is null.
            mAdType = Utils.ensureUnlockedInApp(this) ? (AdType) extras.getParcelable(AdType.EXTRA) : null;

            // If a sticky result already matched, handle() has updated the fragment, so the update
            // below is skipped.
            if (similarResultEvent == null && handleStickySimilarResult() && similarResultEvent != null) {
                return;
            }
        }

        updateFragmentContent();
    }

    /**
     * Returns true whenever any sticky result exists, even from another session, which is why
     * callers also check similarResultEvent.
     */
    private boolean handleStickySimilarResult() {
        ProcessingSimilarResultEvent event = EventBus.getDefault().getStickyEvent(ProcessingSimilarResultEvent.class);
        if (event != null) {
            handle(event);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        paused = false;
        super.onResume();
        // Replays an error held back while paused, which shows it and closes the activity.
        if (mErrorEvent != null) {
            handle(mErrorEvent);
            mErrorEvent = null;
        }
        updateFragmentContent();
    }

    private void updateFragmentContent() {
        if (Utils.isActivityClosed(this)) {
            return;
        }
        new StringBuilder("updateFragmentContent(): ").append(String.valueOf(similarResultEvent));

        FragmentManager fm = getSupportFragmentManager();
        Fragment contentFragment = fm.findFragmentByTag(SimilarResultFragment.TAG);
        SimilarResultFragment resultFragment;

        if (contentFragment instanceof SimilarResultFragment) {
            resultFragment = (SimilarResultFragment) contentFragment;
        }
        else {
            // Created only when no fragment with this tag exists, so a fragment that survived
            // recreation is reused and only gets the latest result.
            resultFragment = SimilarResultFragment.newInstance(mSessionId, mTemplate, cropModels, mAdType);

            fm.beginTransaction()
                    .replace(R.id.content_frame, resultFragment, SimilarResultFragment.TAG)
                    .commit();
        }
        resultFragment.setResult(similarResultEvent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArray(CropNRotateModel.TAG, cropModels);
    }

    @Override
    public void finishAfterTransition() {
        setResultIfNeeded();
        // When a result is present, the activity finishes directly and skips the exit transition.
        if (similarResultEvent != null) {
            finish();
        }
        else {
            super.finishAfterTransition();
        }
    }

    @Override
    public void finish() {
        setResultIfNeeded();
        super.finish();

        releaseProcessor();
        // Clears the sticky result, so a later instance does not pick up this session's result.
        EventBus.getDefault().removeStickyEvent(ProcessingSimilarResultEvent.class);
    }

    /**
     * setResult(1) is sent at most once: resultSent becomes true after the first call, even when
     * there was nothing to send.
     */
    private void setResultIfNeeded() {
        if (similarResultEvent != null && !resultSent) {
            setResult(1);
        }
        resultSent = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseProcessor();
    }

    @Override
    public void onDestroy() {
        releaseProcessor();
        super.onDestroy();
    }

    /**
     * Stops the processor only once, and only when the activity is finishing
     * and no result of the current session has arrived.
     */
    private void releaseProcessor() {
        if (processorPending && isFinishing()) {
            if (similarResultEvent == null || mSessionId != similarResultEvent.sessionId) {
                processorPending = false;
                OpeProcessor.stop(this, mSessionId);
            }
        }
    }
}
