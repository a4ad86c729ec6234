/*
 * Posts a processing result as a composition. It holds the template, the processing result and the
 * collage extras. When a description is submitted, createComposition runs four checks in order:
 * refetch an existing composition, require login, send multi-photo results through a setup screen,
 * and finally start CompositionCreatorService under a fresh mSessionId. The service answers with
 * sticky EventBus events, and the activity accepts only those whose sessionId matches mSessionId.
 * finish then returns any created composition as "created_mix". As shown, onCreate calls
 * Utils.unsupportedAction and finishes straight away.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionPostActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.CompositionPostEditorFragment;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CompositionCreatorService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompositionPostActivity extends ToolbarActivity implements
        CompositionPostEditorFragment.DescriptionEditor, Utils.OnResultCheckFileExists {

    public static final String TAG = Utils.getShortTag(CompositionPostActivity.class);

    /**
     * Passed to CompositionCreatorService together with the processing result when a composition
     * is started.
     */
    @State
    public TemplateModel mTemplate;
    /**
     * The steps of this result decide hasSeveralUserPhotos, and its resultUri is checked for
     * existence on every onResume.
     */
    @State
    protected ProcessingResultEvent mProcessingResult;
    /**
     * The id of the processing run that produced mProcessingResult. onResult treats -1 as "no run
     * to notify".
     */
    @State
    protected double mInputSessionId;
    /**
     * The id of the current composition run. It is replaced on each start and on cancel, and both
     * handle methods ignore events that carry any other id.
     */
    @State
    protected double mSessionId;
    /**
     * Non-null once a composition exists. createComposition then refetches it instead of creating
     * a new one, and finish returns it.
     */
    @State
    protected CompositionModel mCreatedComposition;
    @State
    protected String mFrom;
    @State
    protected Bundle mCollageExtras;
    @State
    protected String mDescription;
    /**
     * When true, createComposition skips the login check and passes the flag on to the service.
     */
    @State
    protected boolean mShareWithoutLogin;
    /**
     * Not saved in state. A new task is made on every onResume and is cancelled in onPause if it
     * is still running.
     */
    private Utils.CheckFileExists fileCheckTask;
    /**
     * Cancelling stops the running session and then switches to a new session id, so a late
     * CompositionEvent or CompositionErrorEvent from the old run fails the sessionId check in the
     * handlers.
     */
    private ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {
        @Override
        public final void onCancelled() {
            // This must run before mSessionId is replaced, because the cancel call names the
            // running session by its current id.
            CompositionCreatorService.cancel(CompositionPostActivity.this, mSessionId);
            mSessionId = BaseEvent.newSessionId();
            EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
            EventBus.getDefault().removeStickyEvent(CompositionErrorEvent.class);
        }
    };

    /**
     * Uses the portrait subclass when Utils.shouldHoldPortraitOrientation says so. No extras are
     * set here.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, Utils.shouldHoldPortraitOrientation(context) ?
                CompositionPostActivityPortrait.class : CompositionPostActivity.class);
    }

    public static Intent createIntent(Context context, double sessionId, TemplateModel templateModel, ProcessingResultEvent processingResult, Bundle collageExtras, String from, boolean doShareWithoutLogin) {
        Intent intent = createIntent(context);
        // The id is stored as a double extra, matching the double session fields of this class.
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, templateModel);
        intent.putExtra(ProcessingResultEvent.EXTRA, processingResult);
        intent.putExtra("EXTRA_COLLAGE", collageExtras);
        intent.putExtra("from", from);
        intent.putExtra("do_share_without_login", doShareWithoutLogin);
        return intent;
    }

    /**
     * Because the subscription is sticky, an event posted while the activity was not registered is
     * still delivered when it registers. On a match, the event is consumed and any sticky
     * RewardedEvent is removed, so neither is delivered again. finish() then returns the
     * composition as "created_mix".
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionEvent event) {
        if (!Utils.isActivityDead(this) && event.sessionId == mSessionId) {
            mCreatedComposition = event.composition;
            EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
            EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
            ProgressDialogFragment.dismiss(getSupportFragmentManager());
            finish();
        }
    }

    /**
     * The sticky error is always consumed on a match, but the toast is shown only when
     * ProgressDialogFragment.dismiss returns true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionErrorEvent event) {
        if (!Utils.isActivityDead(this) && event.sessionId == mSessionId) {
            EventBus.getDefault().removeStickyEvent(CompositionErrorEvent.class);
            if (ProgressDialogFragment.dismiss(getSupportFragmentManager())) {
                Utils.showToast(this, "Composition create error: " + event.error.getMessage(), ToastType.ERROR);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent flagged from_foreground_notification is not adopted, so getIntent() keeps the
        // extras of the launch that created the activity.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    protected final void setupToolbar() {
        setTitleRes(R.string.mixes_share_to_photolab);
        setNavigationIcon(R.drawable.ic_back);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // finish() here goes through the override below. The result is RESULT_OK with an empty
        // data intent, unless mCreatedComposition was already set.
        super.onCreate(savedInstanceState);
        Utils.unsupportedAction();
        finish();
    }

    @Override
    public void onResume() {
        // The file check reports back through onResult. Each resume starts a fresh check on the
        // result file.
        super.onResume();
        fileCheckTask = new Utils.CheckFileExists(mProcessingResult.resultUri, this);
        fileCheckTask.execute();
    }

    @Override
    public void onPause() {
        // Cancels only a task that is still pending or running; cancel(true) may also interrupt
        // it.
        if (fileCheckTask != null && !fileCheckTask.isCancelled() &&
                fileCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
            fileCheckTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public final void onResult(Throwable error) {
        if (Utils.isActivityDead(this)) {
            return;
        }

        if (error != null) {
            if (mInputSessionId != -1) {
                // The failure is posted as a sticky ProcessingErrorEvent under the input session
                // id, so a subscriber of that run receives it even if it registers later.
                EventBus.getDefault().postSticky(new ProcessingErrorEvent(mInputSessionId, error));
            }
            setResult(RESULT_CANCELED);
            // This calls super.finish() directly so that the override's RESULT_OK does not replace
            // RESULT_CANCELED.
            super.finish();
            return;
        }
    }

    /**
     * Counts the contents of every step that are neither the result nor fixed. For example, steps
     * holding [user, fixed] and [user, result] give 2, so the method returns true. With one or no
     * user photo it returns false. The list is used only for its size.
     */
    private boolean hasSeveralUserPhotos() {
        ProcessingResultEvent processingResult = mProcessingResult;
        List<CropNRotateModel> data = new ArrayList<CropNRotateModel>();
        for (CompositionStep step : processingResult.steps) {
            for (CropNRotateModel model : step.contents) {
                if (!model.isResult() && !model.isFixed()) {
                    data.add(model);
                }
            }
        }
        return data.size() > 1;
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        if (mCreatedComposition != null) {
            data.putExtra("created_mix", mCreatedComposition);
        }
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    public final void onDescriptionSubmitted(View fragment, String description) {
        // The description is stored first because the service call reads mDescription. Passing
        // null for fixed lets a multi-photo result go through the setup screen.
        mDescription = description;
        createComposition(null);
    }

    public final void createComposition(final Fixed fixed) {
        // An existing composition is checked on the server before anything new is created, so a
        // repeat submit does not create a duplicate.
        if (mCreatedComposition != null) {
            showProgressDialog();
            RestClient.getClient(this).fetchDoc(mCreatedComposition.id).enqueue(new Callback<CompositionAPI.Doc>() {

                @Override
                public final void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                    if (Utils.isActivityDead(CompositionPostActivity.this)) {
                        return;
                    }

                    ProgressDialogFragment.dismiss(getSupportFragmentManager());

                    // A 404 means the stored composition no longer exists. It is cleared, and the
                    // recursive call then goes on to create a new one with the same fixed value.
                    if (response.code() == 404) {
                        mCreatedComposition = null;
                        createComposition(fixed);
                    } else if (ErrorHandler.handleResponseError(CompositionPostActivity.this, response)) {
                        // On any other code, the created dialog is shown only when
                        // ErrorHandler.handleResponseError returns true.
                        CreatedDialogFragment.show(CompositionPostActivity.this, mCreatedComposition);
                    }
                }

                @Override
                public final void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                    if (Utils.isActivityDead(CompositionPostActivity.this)) {
                        return;
                    }

                    ProgressDialogFragment.dismiss(getSupportFragmentManager());
                    ErrorHandler.showErrorInView(CompositionPostActivity.this, t, getSnackbarParentView());
                }
            });
            return;
        }
        if (!mShareWithoutLogin) {
            // When login is missing, the login screen is opened with request code 51735, and
            // onActivityResult resumes with createComposition(null).
            if (!ensureLoggedIn()) {
                return;
            }
        }
        // Several user photos need a Fixed from CompositionMultiphotoSetupActivity under request
        // 419. A call that already carries a Fixed goes on to creation.
        if (hasSeveralUserPhotos() && fixed == null) {
            startActivityForResult(CompositionMultiphotoSetupActivity.createIntent(this,
                    mProcessingResult), 419);
            return;
        }
        // The dialog is shown first so its cancel listener is in place. The new id is set before
        // the service starts, so events from any earlier run no longer match.
        showProgressDialog();
        mSessionId = BaseEvent.newSessionId();
        CompositionCreatorService.startComposition(this, mSessionId, mProcessingResult,
                mCollageExtras, fixed == null ? Fixed.create() : fixed,
                mTemplate, mDescription, mShareWithoutLogin);
    }

    private boolean ensureLoggedIn() {
        // Returns false after launching login, and the caller must stop in that case.
        boolean tokenExists = UserToken.hasToken(getApplicationContext());

        if (!tokenExists) {
            startActivityForResult(CompositionLoginActivity.createIntent(this, CompositionLoginActivity.From.Create, -1L, false), 51735);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // These request codes must match the ones started in ensureLoggedIn and
        // createComposition.
        if (requestCode == 51735) {
            // A cancelled login leaves the screen as it is, with nothing created.
            if (resultCode == RESULT_OK) {
                createComposition(null);
            }
            return;
        }

        if (requestCode == 419) {
            // Only a successful result that carries a Fixed extra resumes creation with that
            // Fixed. Any other outcome is ignored.
            if (resultCode == RESULT_OK
                    && data != null && data.hasExtra(Fixed.EXTRA)) {
                Fixed fixed = data.getParcelableExtra(Fixed.EXTRA);
                createComposition(fixed);
            }
            return;
        }

        // Request codes this activity does not own are forwarded to the fragment in R.id.content
        // and then to super.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showProgressDialog() {
        // When show returns null, no cancel listener is attached.
        ProgressDialogFragment dialog = ProgressDialogFragment.show(this, getSupportFragmentManager());
        if (dialog != null) {
            dialog.cancelListener = cancelListener;
        }
    }
}
