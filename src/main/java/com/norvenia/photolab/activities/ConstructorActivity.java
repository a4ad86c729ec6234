/*
 * Runs a multi-step photo editing screen in which each variant holds an original photo and an
 * ordered list of effect steps, and the user can branch into several variants to compare them. A
 * chosen photo goes to the crop screen (request 7684); a variant without steps then goes straight
 * to postprocessing (request 8345), whose returned result becomes a new or edited step, while
 * loadStep runs the steps one at a time through OpeProcessor. Processing outcomes arrive as sticky
 * EventBus events tagged with a session id, and only events matching mSessionId touch the active
 * model. Step edits (add, edit, move, delete, hide, replace photos) loop over every variant, and
 * refreshUi rebuilds or updates the fragments from the active model after each change.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.BuildConfig;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.ConstructorActivityPortrait;
import com.norvenia.photolab.adapters.ConstructorStepsAdapter;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.controls.tutorial.ConstructorStartTutorialLayout;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ConstructorProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.ConstructorResultFragment;
import com.norvenia.photolab.fragments.ConstructorVariantsFragment;
import com.norvenia.photolab.fragments.LeaveDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ResultInfo;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.PostprocessingCacheCleanerService;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.fragments.EditTextDialogFragment;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import icepick.State;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ConstructorActivity extends ToolbarActivity implements PhotoChooserPagerFragment.PhotoChooserListener, EditTextDialogFragment.ToolbarCreator {

    public static final String LOG_TAG = Utils.getTag(ConstructorActivity.class);

    /**
     * Tags processing sessions. onCreate issues a new id on a fresh start, and switchVariant and
     * shareResult replace it, so events still in flight under an older id fail the check in both
     * handlers.
     */
    @State
    protected double mSessionId = -1;
    /**
     * getCurrentModel needs at least one entry. onCreate seeds one, and callers in this class only
     * call deleteVariant when more than one exists.
     */
    @State
    protected ArrayList<ConstructorModel> mVariants;
    /**
     * May briefly be -1 inside deleteVariant. getCurrentModel clamps it back into range.
     */
    @State
    protected int mActiveVariantIndex;

    /**
     * Set when postprocessing returns RESULT_OK and cleared by applyLastResult. A non-null value
     * at onCreate therefore means the activity was recreated before the posted runnable applied
     * it, and onCreate applies it then.
     */
    @State
    protected ResultInfo mReturnResultInfo;
    /**
     * Set and cleared together with mReturnResultInfo.
     */
    @State
    protected Postprocessing.Kind mReturnPostprocessingKind;
    /**
     * Receives the effect id of the selected postprocessing position each time applyLastResult
     * runs.
     */
    @State
    protected String mLastPostprocessingTemplateLegacyId = null;

    /**
     * Step index that the pending postprocessing was launched from. applyLastResult either
     * replaces this step (mIsEdit) or inserts at index + 1; onImageSelected sets -1 so a first
     * result lands at index 0.
     */
    @State
    protected int mActiveIndex;
    /**
     * One-shot step position for the result fragment: refreshUi reads it and resets it to -1
     * before passing it on.
     */
    @State
    protected int mTargetIndex;
    /**
     * True when the returning postprocessing result should replace step mActiveIndex; false when
     * it should be inserted after it.
     */
    @State
    protected boolean mIsEdit;
    /**
     * Blocks a second postprocessing launch while one is outstanding. startPostprocessing sets it
     * and the 8345 branch of onActivityResult clears it, whatever the result code.
     */
    @State
    protected boolean mStartPostprocessingForResult;
    /**
     * Step whose photos are being re-chosen through request 8462; -1 when no such request is
     * pending.
     */
    @State
    protected int mEditStepPhotosIndex = -1;
    /**
     * Limits the compare-variants tip toast to one showing; it is saved with the other state
     * fields.
     */
    @State
    protected boolean mVariantTutorialShowed;

    /**
     * Returned by getToolbar in place of the base toolbar; onCreate makes it swallow every touch.
     */
    @NonNull()
    public Toolbar actionToolbar;
    /**
     * Non-null only while the start tutorial popup is open, which showStartTutorial uses to avoid
     * opening a second one.
     */
    @Nullable
    PopupWindow tutorialPopup;

    /**
     * Picks the portrait subclass when Utils.isPortraitUi reports a portrait layout, otherwise
     * this class.
     */
    public static Intent getStartIntent(Context context) {
        return new Intent(context, Utils.isPortraitUi(context) ? ConstructorActivityPortrait.class : ConstructorActivity.class);
    }

    /**
     * Attaches an empty Bundle as extras; no values are put into it.
     */
    public static Intent getStartIntentWithExtras(Context context) {
        Intent intent = getStartIntent(context);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    protected final int getContainerLayoutRes() {
        return R.layout.constructor_content_container;
    }

    @Override
    protected final int getBaseContentLayoutRes() {
        return R.layout.constructor;
    }

    @Override
    protected final void setupToolbar() {
        // A close icon replaces the default navigation icon.
        setNavigationIcon(R.drawable.stckr_ic_close);
    }

    /**
     * Sticky delivery on the main thread means an error posted while the activity was not
     * subscribed still arrives once it subscribes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingErrorEvent event) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "handle ProcessingErrorEvent" + event + " currentsession=" + (event.sessionId == mSessionId));
        }

        // Errors from another session, for example from a variant left through switchVariant, are
        // dropped without touching the model.
        if (Utils.isActivityDead(this) || event.sessionId != mSessionId) {
            return;
        }

        // Removing the sticky event stops it from being delivered again when the subscriber
        // registers again.
        EventBus.getDefault().removeStickyEvent(ProcessingErrorEvent.class);

        ConstructorModel model = getCurrentModel();

        // If the index is a real step, a failed step is logged to analytics. An index of -1
        // instead shows the error to the user, and an IOException then closes the screen; any
        // other error still falls through to be recorded.
        int stepIndex = model.getCurrentlyProcessing();
        if (model.hasStep(stepIndex)) {
            AnalyticsEvent.constructorStepProcessed(this, model.getStepLegacyId(stepIndex), stepIndex, null, model.getAnalyticsMaxStepsIndex()
                    , model.getPreviousResultEvent(stepIndex - 1), -1, false);
        } else if (stepIndex == -1) {
            final Throwable e = event.error;
            ErrorLocalization.showError(getApplicationContext(), LOG_TAG, e);
            if (e instanceof IOException) {
                finish();
                return;
            }
        }

        // The error is stored on the step so the UI rebuilt by refreshUi can show it.
        model.setError(stepIndex, new ConstructorProcessingErrorEvent(event.sessionId, event.error));

        refreshUi();
    }

    /**
     * Mirror of the error handler: same session and liveness filter, then the result is stored on
     * the active model.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ProcessingResultEvent event) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "handle ProcessingResultEvent" + event + " currentsession=" + (event.sessionId == mSessionId));
        }

        if (Utils.isActivityDead(this) || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(ProcessingResultEvent.class);

        ConstructorModel model = getCurrentModel();

        int stepIndex = model.getCurrentlyProcessing();
        if (model.hasStep(stepIndex)) {
            AnalyticsEvent.constructorStepProcessed(this, model.getStepLegacyId(stepIndex), stepIndex, null, model.getAnalyticsMaxStepsIndex()
                    , model.getPreviousResultEvent(stepIndex - 1), -1, true);

        }

        // Any earlier error on this step is cleared before the result is added, so a retried step
        // no longer shows as failed.
        model.setError(stepIndex, null);

        model.addResult(event);

        // Clearing the processing mark lets loadStep, which returns while a step is processing,
        // start the next step after refreshUi.
        model.clearCurrentlyProcessing();

        refreshUi();
    }

    /**
     * Clamps the index into range before reading. Example: 3 variants with index 5 give min(5, 2)
     * = 2; index -1 gives max(0, -1) = 0. The clamped value is written back to the field.
     */
    final ConstructorModel getCurrentModel() {
        mActiveVariantIndex = Math.max(0, Math.min(mActiveVariantIndex, mVariants.size() - 1));
        return mVariants.get(mActiveVariantIndex);
    }

    @Override
    public final void inflateToolbarMenu(int res) {
        super.inflateToolbarMenu(res);
        // Only menu_share is handled here; any other item returns false so it is handled
        // elsewhere. Clicks after the activity has died are consumed and ignored.
        super.setOnMenuItemClickListener(new androidx.appcompat.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (Utils.isActivityDead(ConstructorActivity.this)) {
                    return true;
                }

                switch (item.getItemId()) {
                    case R.id.menu_share:
                        AnalyticsEvent.constructorShareClicked(getApplicationContext());
                        shareResult(true, false);
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }

    /**
     * Toolbar for the text edit dialog. It is styled normally only when a result fragment exists
     * and its isInAddText() returns true. Otherwise it gets the context-mode background and a grey
     * close icon.
     */
    @Override
    public final Pair<View, androidx.appcompat.widget.Toolbar> createToolbar(ViewGroup contentFrame, int iconRes, View.OnClickListener clickListener, int titleRes) {
        View toolbarWrapper = LayoutInflater.from(contentFrame.getContext()).inflate(R.layout.toolbar, contentFrame, false);
        androidx.appcompat.widget.Toolbar toolbar = toolbarWrapper.findViewById(R.id.toolbar);

        // The layout's navigation button uses the id android.R.id.button1, and its title is a
        // separate TextView, not the toolbar's own title.
        ImageButton navigationButton = toolbar.findViewById(android.R.id.button1);
        TextView title = toolbar.findViewById(R.id.toolbar_title);

        navigationButton.setOnClickListener(clickListener);

        if (getResultFragment() != null && getResultFragment().isInAddText()) {
            navigationButton.setImageResource(iconRes);
            title.setText(titleRes);
        } else {

            // The toolbar's built-in navigation icon, title, subtitle and logo are cleared so only
            // the custom button and title view show.
            toolbar.setNavigationIcon(null);
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.setLogo(null);

            toolbar.setBackgroundResource(R.color.colorContextModeToolbar);
            navigationButton.setBackgroundResource(R.drawable.default_borderless_selector);
            navigationButton.setImageResource(R.drawable.ic_close_grey);

            title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.about_text, null));
            title.setText(titleRes);
        }

        return Pair.create(toolbarWrapper, toolbar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start seeds one empty variant with id 0 and a new session. On recreation the
        // variants come back from saved state, and a postprocessing result that was received but
        // not yet applied is applied now.
        if (savedInstanceState == null) {
            mVariants = new ArrayList<>(1);
            mVariants.add(new ConstructorModel(0));
            mSessionId = BaseEvent.newSessionId();
        } else {
            if (mReturnResultInfo != null) {
                applyLastResult(mReturnResultInfo);
            }
        }

        actionToolbar = findViewById(R.id.action_toolbar);

        // Returning true consumes every touch, so touches on the action toolbar do not reach views
        // behind it.
        actionToolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public final boolean handleBackPressed(boolean isUp) {
                if (Utils.isActivityDead(ConstructorActivity.this)) {
                    return false;
                }

                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment == null) {
                    return false;
                }

                if (fragment instanceof ConstructorPhotoChooserFragment
                        && ((ConstructorPhotoChooserFragment) fragment).isPagerActive()) {
                    return true;
                }

                if (fragment instanceof ConstructorResultFragment
                        && ((ConstructorResultFragment) fragment).handleBackPressed()) {
                    return true;
                }

                ConstructorModel model = getCurrentModel();
                boolean isEmpty = model.isOriginalEmpty();
                boolean hasVariants = mVariants.size() > 1;
                if (isEmpty && hasVariants) {
                    deleteVariant();
                    return true;
                }

                // The close is logged before the decision, so it is also logged when the leave
                // dialog is shown and the user then stays.
                AnalyticsEvent.logEvent(ConstructorActivity.this, "construct_close", null, null, Integer.toString(mActiveVariantIndex),
                        Integer.toString(model.getAnalyticsMaxStepsIndex()), null);
                if (!isEmpty) {
                    LeaveDialogFragment.showLeaveDialog(ConstructorActivity.this, false, isUp);
                    return true;
                }
                return false;
            }
        });

        // Runs on every create, so the first fragments are added here and restored ones are
        // updated.
        refreshUi();
    }

    @Override
    public void finish() {
        ConstructorModel model = getCurrentModel();
        if (model != null) {
            // Logs the close with the active variant and its step count each time finish runs,
            // including error exits.
            AnalyticsEvent.constructorClosed(this, mActiveVariantIndex, model.getAnalyticsMaxStepsIndex());
        }
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every result image path of every variant starts as false. The background task below
        // flips it to true only if a regular file exists at that path.
        Map<String, Boolean> map = new HashMap<>();
        for (ConstructorModel model : mVariants) {
            for (String s : model.getAllResultsImagesPaths()) {
                map.put(s, false);
            }
        }

        // The serial executor runs the file checks off the main thread; onPostExecute then runs on
        // the main thread and may change mVariants.
        new AsyncTask<Map<String, Boolean>, Void, Map<String, Boolean>>() {
            @Override
            protected Map<String, Boolean> doInBackground(Map<String, Boolean>... maps) {
                if (Utils.isActivityDead(ConstructorActivity.this) || isCancelled()) {
                    return null;
                }

                Map<String, Boolean> map = maps[0];
                try {
                    for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                        File file = new File(entry.getKey());
                        if (file.isFile()) {
                            entry.setValue(true);
                        }
                    }
                } catch (Throwable e) {
                    AnalyticsUtils.logException(e, getApplicationContext());
                }
                return map;
            }

            @Override
            protected void onPostExecute(Map<String, Boolean> map) {
                if (Utils.isActivityDead(ConstructorActivity.this) || isCancelled()) {
                    return;
                }

                boolean refresh = false;

                ConstructorModel model = getCurrentModel();

                // A missing file in the active variant shows an error and closes the screen. A
                // missing file in any other variant removes that variant, and the break moves on
                // to the next one.
                for (Iterator<ConstructorModel> iterator = ConstructorActivity.this.mVariants.iterator(); iterator.hasNext(); ) {
                    ConstructorModel next = iterator.next();
                    List<String> allPaths = next.getAllResultsImagesPaths();
                    for (String s : allPaths) {
                        Boolean isExist = map.get(s);
                        if (isExist != null && !isExist) {
                            if (model == next) {
                                ErrorLocalization.showError(getApplicationContext(), LOG_TAG, new CouldNotOpenImageException());
                                finish();
                                return;
                            } else {
                                iterator.remove();
                                refresh = true;
                                break;
                            }
                        }
                    }
                }

                // Removals shift positions, so the active variant is found again by identity.
                // Example: [A, B, C] with C active at 2 and B removed gives index 1.
                if (refresh) {
                    for (int i = 0; i < mVariants.size(); i++) {
                        if (mVariants.get(i) == model) {
                            mActiveVariantIndex = i;
                        }
                    }
                    refreshUi();
                }
            }

        }.executeOnExecutor(Utils.SERIAL_EXECUTOR, map);

        // Started on every resume, independent of the file check.
        AdHelper.getPreloadManager(this).preloadRect();
    }

    private void showTutorials() {
        // The start tutorial takes precedence; the compare tip is considered only when it is not
        // due.
        boolean showStartTutorial = ConstructorStartTutorialLayout.shouldShow(this);

        if (showStartTutorial) {

            showStartTutorial(true);
            return;
        }

        // The tip needs more than one variant and a result in the active one, since there is
        // nothing to compare otherwise.
        if (!mVariantTutorialShowed && mVariants.size() > 1 && getCurrentModel().hasAnyResult()) {

            mVariantTutorialShowed = true;

            ToastCompat toast = ToastUtils.makeToast(getApplicationContext(),
                    R.string.constructor_tutorial_switch_photos_to_compare, ToastType.TIP);
            // Anchored top-left, offset 8dp across and 128dp down.
            toast.setGravity(Gravity.TOP | Gravity.LEFT, Utils.dpToPx(8), Utils.dpToPx(128));
            toast.show();
        }
    }

    @Override
    public final void setHelpIconVisible(boolean make) {
        super.setHelpIconVisible(make);
        // The title opens the tutorial only while the help icon is shown; hiding the icon also
        // detaches the click listener.
        setTitleClickListener(make ? toolbarClickListener : null);
    }

    /**
     * Shows the start tutorial popup. Does nothing if one is already open. The help icon stays
     * hidden until the popup is dismissed, and only then, if showPopups is set, does the result
     * fragment show its popups.
     */
    private void showStartTutorial(boolean showPopups) {
        if (tutorialPopup != null) {
            return;
        }

        setHelpIconVisible(false);

        // Whether the share item is visible is passed to the tutorial layout; with no menu yet it
        // counts as hidden.
        boolean shareVisible = false;
        Menu menu = getToolbarMenu();
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.menu_share);
            shareVisible = menuItem != null && menuItem.isVisible();
        }

        final ConstructorStartTutorialLayout layout = new ConstructorStartTutorialLayout(this, shareVisible);

        tutorialPopup = ConstructorStartTutorialLayout.show(layout, findViewById(R.id.base_content_parent));
        tutorialPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Cleared first, even when the activity is dead, so a later call can open the
                // popup again.
                tutorialPopup = null;

                if (Utils.isActivityDead(ConstructorActivity.this)) {
                    return;
                }

                setHelpIconVisible(true);

                // The toolbar click passes false, so reopening the tutorial from the title does
                // not repeat the fragment's popups.
                if (showPopups) {
                    ConstructorResultFragment fragment = getResultFragment();
                    if (fragment != null) {
                        fragment.showPopups();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the screen from the active model. The variants strip is always updated; then
     * exactly one case holds: no photo shows the chooser, a photo with no steps launches
     * postprocessing, otherwise the result fragment is updated or created.
     */
    final void refreshUi() {
        if (Utils.isActivityDead(this)) {
            return;
        }

        ConstructorModel model = getCurrentModel();
        FragmentManager fm = getSupportFragmentManager();
        boolean isEmpty = model.isOriginalEmpty();

        Fragment fragment = fm.findFragmentById(R.id.variants_fragment_container);
        // An existing variants fragment gets the current list and active index; otherwise one is
        // added. commitAllowingStateLoss lets this run after state has been saved.
        if (fragment instanceof ConstructorVariantsFragment) {
            ((ConstructorVariantsFragment) fragment).setConstructorModel(mVariants, mActiveVariantIndex);
        } else {
            fm.beginTransaction()
                    .add(R.id.variants_fragment_container, ConstructorVariantsFragment.newInstance(mVariants), ConstructorVariantsFragment.TAG)
                    .commitAllowingStateLoss();
        }

        findViewById(R.id.variants_fragment_container).setVisibility(isEmpty ? View.GONE : View.VISIBLE);

        // Help is offered only when there is a photo and no step is processing.
        setHelpIconVisible(!isEmpty && !model.isCurrentlyProcessing());

        if (isEmpty) {
            Fragment existFragment = fm.findFragmentById(R.id.content_frame);
            // Anything else in the content frame is removed. A chooser is added only when none
            // with its tag is registered, so repeated refreshes do not stack choosers.
            if (!(existFragment instanceof ConstructorPhotoChooserFragment)) {
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                if (existFragment != null) {
                    fragmentTransaction.remove(existFragment);
                    if (BuildConfig.DEBUG) Log.d(LOG_TAG, "remove " + existFragment.getTag());
                }

                if (fm.findFragmentByTag(ConstructorPhotoChooserFragment.TAG) == null) {
                    fragmentTransaction
                            .replace(R.id.content_frame, ConstructorPhotoChooserFragment.newInstance(mSessionId, model), ConstructorPhotoChooserFragment.TAG)
                            .commitAllowingStateLoss();
                }
            }
            return;
        }

        // A photo with no steps goes straight to postprocessing from the cropped original.
        // mStartPostprocessingForResult stops later refreshes from launching it again while it is
        // open.
        if (model.isStepsEmpty()) {
            ProcessingResultEvent event = buildResultEvent(model);
            mIsEdit = false;
            startPostprocessing(event, new Pair[]{null});
            return;
        }

        showTutorials();

        // Taken once: the value is passed on and the field reset, so a later refresh does not
        // scroll back to the same step.
        int targetIndex = mTargetIndex;
        mTargetIndex = -1;

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragment = fm.findFragmentById(R.id.content_frame);
        if (fragment != null) {
            // An existing result fragment is updated in place, and the transaction begun above is
            // dropped without being committed.
            if (fragment instanceof ConstructorResultFragment) {
                ((ConstructorResultFragment) fragment).setModel(model, targetIndex, mActiveVariantIndex);
                return;
            }

            if (BuildConfig.DEBUG) Log.d(LOG_TAG, "remove " + fragment.getTag());
            fragmentTransaction.remove(fragment);
        }

        fragmentTransaction
                .replace(R.id.content_frame, ConstructorResultFragment.newInstance(mSessionId, model, AdType.NONE, targetIndex), ConstructorResultFragment.TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Null when the content frame is empty or holds any other fragment, such as the photo chooser.
     */
    public final ConstructorResultFragment getResultFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof ConstructorResultFragment) {
            return (ConstructorResultFragment) fragment;
        }
        return null;
    }

    /**
     * Saves pending text edits, then calls the fragment's back handling to leave any sub-mode; its
     * return value is ignored. Called before actions that change the variant, crop or share.
     */
    final void resetResultFragment() {
        final ConstructorResultFragment resultFragment = getResultFragment();
        if (resultFragment != null) {
            resultFragment.saveTexts();
            resultFragment.handleBackPressed();
        }
    }

    /**
     * Every variant gets the same texts; applyLastResult passes null here to drop texts for a
     * video result.
     */
    public final void setTextModels(ArrayList<Bundle> stickers) {
        for (ConstructorModel model : mVariants) {
            model.setTextModels(stickers);
        }
    }

    private final View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing while the active variant has no photo.
            if (Utils.isActivityDead(ConstructorActivity.this) || getCurrentModel().isOriginalEmpty()) {
                return;
            }

            resetResultFragment();

            showStartTutorial(false);
        }
    };

    @Override
    @SafeVarargs
    public final void onPhotosChosenWithViews(final List<CropNRotateModel> selectedModels, final Pair<View, String>... sharedElements) {
    }

    @Override
    public final void onPhotosChosen(final List<CropNRotateModel> selectedModels, final String uriSource,
                                     final ImageView sourceView, int position, final String statEffectId,
                                     final String statPackId, final String requestId) {

        if (Utils.isActivityDead(this)) {
            return;
        }
        // Without a connection a toast is shown and the chosen photos are dropped.
        if (!Utils.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        CropNRotateModel model = selectedModels.get(0);
        // Only the first model's uri is hashed for analytics, but every selected model is passed
        // on.
        AnalyticsEvent.photoSelected(this, getCurrentModel().legacyId, uriSource, Utils.hashUri(model.uriPair.source.uri),
                AnalyticsEvent.PhotoSelectedFor.Construct, mVariants.size() - 1, position, statEffectId, statPackId, null);

        // Camera captures get no shared-element transition; other sources animate from the tapped
        // thumbnail.
        Pair<View, String>[] p = !"camera".equals(uriSource) ?
                new Pair[]{new Pair<>(sourceView, getString(R.string.transition_image_name))} : null;

        try {
            // Any failure while starting the crop is logged and swallowed, so the chooser stays
            // open.
            onImageSelected(selectedModels.toArray(new CropNRotateModel[selectedModels.size()]), p);
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "onImageSelected", throwable);
        }
    }

    private void onImageSelected(@NonNull CropNRotateModel[] models, Pair<View, String>[] sharedElements) {
        // wasResumedRecently rejects taps that come right after a resume or launch; resumeTime is
        // set below before starting the crop so a second quick tap is rejected too.
        if (Utils.isActivityDead(ConstructorActivity.this) || wasResumedRecently()) {
            return;
        }

        // -1 makes the first result returned from postprocessing land at step 0: min(-1 + 1, size)
        // = 0.
        mActiveIndex = -1;

        ConstructorModel model = getCurrentModel();
        resumeTime = SystemClock.elapsedRealtime();
        ActivityCompat.startActivityForResult(this,
                CropNRotateActivity.createIntent(this, mSessionId, model, 1, models),
                7684, Utils.makeTransitionOptions(this, sharedElements).toBundle());
    }

    /**
     * Describes the cropped original as a result with an empty step list; used wherever no earlier
     * step result exists to build on.
     */
    private ProcessingResultEvent buildResultEvent(ConstructorModel model) {
        return new ProcessingResultEvent(mSessionId, ProcessingResultEvent.Kind.IMAGE,
                model.getCroppedOriginalUri(), null, model.getCroppedTrackingResult(),
                new ArrayList<CompositionStep>(0), new Bundle(), model.getOriginalFaceFound());
    }

    @Override
    public void onDestroy() {
        // Dismissed before destruction so the popup window does not outlive the activity.
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
        super.onDestroy();
        // The postprocessing cache is cleaned only when the activity is finishing, not on a
        // configuration change.
        if (isFinishing()) {
            PostprocessingCacheCleanerService.start(this, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (BuildConfig.DEBUG)
            Log.d(LOG_TAG, "onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);

        switch (requestCode) {
            // Crop result: the new crop is stored on the active model now; the follow-up is posted
            // to the main looper so it runs after this callback returns, and it checks again that
            // the activity is alive.
            case 7684: {
                if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                    final Uri croppedOriginalUri = data.getParcelableExtra("cropped_original");
                    final int faceFound = data.getIntExtra("result_face_found", 0);
                    final CropNRotateModel[] originalModels = Utils.getTypedArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);

                    final ConstructorModel model = getCurrentModel();
                    model.setCropNRotateModel(originalModels, croppedOriginalUri, faceFound);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isActivityDead(ConstructorActivity.this)) {
                                return;
                            }

                            // A variant with no steps goes straight to postprocessing; otherwise
                            // the result screen is refreshed and processes its steps again.
                            if (model.isStepsEmpty()) {
                                ProcessingResultEvent event = buildResultEvent(model);
                                mIsEdit = false;
                                startPostprocessing(event, new Pair[]{null});
                                return;
                            }

                            refreshUi();
                        }
                    });
                }
                break;
            }
            case 8345: {
                // Cleared first so a new launch is possible whatever the result code.
                mStartPostprocessingForResult = false;

                // Only OK or CANCELED carrying a ResultInfo extra are handled; anything else is
                // ignored.
                if (!((resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
                        && data != null && data.hasExtra(ResultInfo.EXTRA))) {
                    break;
                }

                final ConstructorModel model = getCurrentModel();
                final ResultInfo resultInfo = data.getParcelableExtra(ResultInfo.EXTRA);
                Postprocessing.Kind kind = data.getParcelableExtra(Postprocessing.Kind.EXTRA);

                // An OK result is kept in saved-state fields too, so it survives recreation before
                // the posted runnable runs.
                if (resultCode == RESULT_OK) {
                    mReturnResultInfo = resultInfo;
                    mReturnPostprocessingKind = kind;
                }

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isActivityDead(ConstructorActivity.this)) {
                            return;
                        }

                        // A cancel from a stepless variant undoes the photo: it drops that variant
                        // when others exist, or clears the photo so refreshUi shows the chooser. A
                        // cancel when steps exist changes nothing.
                        if (resultCode == RESULT_CANCELED) {
                            if (model.isStepsEmpty()) {
                                if (BuildConfig.DEBUG) {
                                    Log.d(LOG_TAG, "Back from postprocessing - remove ad");
                                }

                                if (mVariants.size() > 1) {
                                    deleteVariant();
                                } else {
                                    if (BuildConfig.DEBUG) {
                                        Log.d(LOG_TAG, "Back from postprocessing - remove image");
                                    }

                                    model.setCropNRotateModel(null, null, 0);
                                    refreshUi();
                                }
                            }
                            return;
                        }

                        // The old image is cleared before applyLastResult adds the new step and
                        // refreshes.
                        ConstructorResultFragment resultFragment = getResultFragment();
                        if (resultFragment != null) {
                            resultFragment.clearImage();
                        }

                        applyLastResult(resultInfo);
                    }
                });

                break;
            }
            // Returns from sharing are handled for any result code. The collage bundle is kept
            // only when a composition came back; otherwise both are null and only the watermark
            // flag is kept.
            case 7867: {
                ConstructorModel model = getCurrentModel();
                boolean watermarkRemoved = data != null ? data.getBooleanExtra("wm_removed", false) : false;

                CompositionModel compositionModel = null;
                if (data != null && data.hasExtra("created_mix")) {
                    compositionModel = (CompositionModel) data.getParcelableExtra("created_mix");
                }

                model.setShareData(data != null && compositionModel != null ? data.getBundleExtra("created_mix_collage") : null, compositionModel, watermarkRemoved);

                break;
            }
            case 8462: {
                if (resultCode != RESULT_OK) {
                    break;
                }

                CropNRotateModel[] originalModels = data != null && data.getExtras() != null ? Utils
                        .getTypedArray(data.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class) : null;
                // Nothing to apply when no models came back or no step edit was pending; the
                // pending index is reset in that case.
                if (Utils.isEmpty(originalModels) || mEditStepPhotosIndex == -1) {
                    mEditStepPhotosIndex = -1;
                    break;
                }

                ConstructorModel model = getCurrentModel();

                if (!model.hasStep(mEditStepPhotosIndex)) {
                    break;
                }

                ConstructorStep step = model.getStep(mEditStepPhotosIndex);
                // Only multi-template steps whose contents actually changed are edited.
                if (step == null || !step.isMultiTemplate() || step.isContentEquals(originalModels)) {
                    break;
                }

                // The new photos go into this step in every variant so all variants keep the same
                // step layout.
                for (ConstructorModel m : mVariants) {
                    m.editStepPhotos(mEditStepPhotosIndex, originalModels);
                }

                // Points the result screen at the edited step and refreshes it.
                setTargetIndex(mEditStepPhotosIndex);
                mEditStepPhotosIndex = -1;

                break;
            }

        }
    }

    /**
     * Turns a returned postprocessing result into a step. mIsEdit replaces step mActiveIndex;
     * otherwise the step is inserted at min(mActiveIndex + 1, steps size), e.g. mActiveIndex 2
     * with 5 steps gives 3, and 5 with 5 steps gives 5 (append). Every variant gets the step,
     * flagged with whether it is the active one. Any exception shows an error and closes the
     * screen.
     */
    private void applyLastResult(ResultInfo resultInfo) {
        long i = System.currentTimeMillis();
        if (BuildConfig.DEBUG)
            Log.d(LOG_TAG, "applyLastResult() mIsEdit=" + mIsEdit + " mActiveIndex=" + mActiveIndex);
        try {
            ProcessingResultEvent pre = resultInfo.addLastResult();
            if (BuildConfig.DEBUG) {
                Log.d(LOG_TAG, "ProcessingResultEvent added: " + (System.currentTimeMillis() - i) + "ms");
            }

            ResultInfo.PostprocessingPosition position = resultInfo.getSelectedEffectPosition();
            this.mLastPostprocessingTemplateLegacyId = position.effectLegacyId;

            // Cleared once the result is taken, so a later recreation does not apply it a second
            // time.
            mReturnResultInfo = null;
            mReturnPostprocessingKind = null;

            ConstructorModel model = getCurrentModel();

            AnalyticsEvent.constructorEffectApplied(this, position.effectLegacyId, model.getAnalyticsActiveIndex(),
                    position.getAnalyticsTabLegacyId(), model.getAnalyticsMaxStepsIndex(), resultInfo.getLastResultEvent().trackingInfo,
                    AdHelper.getPreloadManager(this).getNativeAdId());

            // Texts are dropped from all variants when the new result is an MP4 and the device
            // does not support text on video.
            if (FileExtension.isMp4(FileExtension.getExtension(pre.resultUri))
                    && !Utils.supportsVideoText()) {
                this.setTextModels(null);
            }

            if (mIsEdit) {
                mTargetIndex = mActiveIndex;
                for (ConstructorModel m : mVariants) {
                    m.editStep(mTargetIndex, pre, m == model);
                }
            } else {
                mTargetIndex = Math.min(mActiveIndex + 1, model.getStepsSize());
                for (ConstructorModel m : mVariants) {
                    m.addStep(mTargetIndex, pre, m == model);
                }
            }

            refreshUi();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorLocalization.showError(getApplicationContext(), LOG_TAG, e);
            finish();
            return;
        }
    }

    /**
     * Starts processing the next pending step of the active variant; the result comes back through
     * the two event handlers.
     */
    public final void loadStep(int stepIndex) {
        ConstructorModel model = getCurrentModel();
        int nextStepIndex = model.getNextProcessingIndex(stepIndex);

        // Returns early when the activity is dead, stepIndex is past the step count, or the model
        // reports no next index (-1).
        if (Utils.isActivityDead(this) || stepIndex > model.getStepsSize() || nextStepIndex == -1) {
            if (BuildConfig.DEBUG)
                Log.d(LOG_TAG, "load return templateModels.size()=" + model.getStepsSize());
            return;
        }

        // Only one step is processed at a time; the result handler clears the mark.
        if (model.isCurrentlyProcessing()) {
            if (BuildConfig.DEBUG)
                Log.d(LOG_TAG, "load return isCurrentlyProcessing=" + model.getCurrentlyProcessing());
            return;
        }

        if (model.isOriginalEmpty()) {
            return;
        }

        // Marked before starting so further calls return early until the result handler clears it.
        model.setCurrentlyProcessing(nextStepIndex);

        ConstructorStep step = model.getStep(nextStepIndex);

        // The step builds on the result just before it, or on the cropped original when there is
        // none.
        ProcessingResultEvent skippableResult = model.getPreviousResultEvent(nextStepIndex - 1);
        if (skippableResult == null) {
            skippableResult = buildResultEvent(model);
        }

        AnalyticsEvent.constructorStepStarted(this, step.legacyId, nextStepIndex, null, model.getAnalyticsMaxStepsIndex()
                , skippableResult, -1);

        CropNRotateModel originalModel;
        // With no source uri the original crop model is used; otherwise the previous result is
        // wrapped as an uncropped image, with a crop rect covering 0 to 1 on both axes.
        if (Utils.isUriEmpty(skippableResult.sourceUri)) {
            originalModel = model.getOriginalModel();
        } else {
            CropNRotateBase cropNRotate = new CropNRotateBase();
            cropNRotate.cropRect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
            originalModel = new CropNRotateModel(new ImageUriPair(skippableResult.sourceUri, skippableResult.resultUri, skippableResult.sourceUri),
                    cropNRotate, true, true);
        }

        CropNRotateModel[] stepContents = step.contents.toArray(new CropNRotateModel[step.contents.size()]);
        // A single-slot step gets the input outright; in a multi-slot step only the slots flagged
        // as results are replaced, and the user's own photos stay.
        if (stepContents.length == 1) {
            stepContents[0] = originalModel;
        } else {
            for (int i = 0; i < stepContents.length; ++i) {
                if (stepContents[i].isResult()) {
                    stepContents[i] = originalModel;
                }
            }
        }

        OpeProcessor.startPostprocessing(this, mSessionId, step, model, skippableResult, true, stepContents);
        refreshUi();
    }

    /**
     * Sets the one-shot target read by refreshUi and refreshes at once.
     */
    public final void setTargetIndex(int index) {
        mTargetIndex = index;
        refreshUi();
    }

    /**
     * Re-chooses the photos of a multi-template step. The step index is remembered for the 8462
     * result, and the step's thumbnail is used as the transition view when its row is laid out in
     * the steps panel; otherwise there is no shared view.
     */
    public final void editStepPhotos(int stepPosition) {
        if (Utils.isActivityDead(this) || wasResumedRecently()) {
            return;
        }

        ConstructorModel model = getCurrentModel();
        if (!model.hasStep(stepPosition)) {
            return;
        }

        ConstructorStep step = model.getStep(stepPosition);

        if (step == null || !step.isMultiTemplate()) {
            return;
        }

        CropNRotateModel[] models = step.contents.toArray(new CropNRotateModel[step.contents.size()]);

        mEditStepPhotosIndex = stepPosition;

        ImageView view = null;
        ConstructorResultFragment resultFragment = getResultFragment();
        if (resultFragment != null
                && !com.norvenia.stickers.utils.Utils.isFragmentDead(resultFragment)
                && !Utils.isUnavailable(resultFragment.stepsPanel)) {
            RecyclerView recyclerView = resultFragment.stepsPanel.recyclerView;
            if (recyclerView != null
                    && resultFragment.stepsAdapter != null
                    && stepPosition >= 0
                    && resultFragment.stepsAdapter.getItemCount() > stepPosition) {
                RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(stepPosition);
                if (vh instanceof ConstructorStepsAdapter.ViewHolder) {
                    view = ((ConstructorStepsAdapter.ViewHolder) vh).image;
                }
            }
        }

        Intent intent = NewPhotoChooserActivity.createCropIntent(this, step, models);

        ActivityCompat
                .startActivityForResult(this, intent, 8462, Utils.makeViewTransitionOptions(this, view).toBundle());

        resumeTime = SystemClock.elapsedRealtime();
    }

    public final void switchVariant(int index) {
        // Ignores out-of-range indexes and the current index. deleteVariant sets the index to -1
        // first so this equality check cannot reject its target.
        if (Utils.isActivityDead(this) || mActiveVariantIndex == index || index < 0 || index >= mVariants.size()) {
            return;
        }

        resetResultFragment();

        ConstructorModel model = getCurrentModel();
        // The old variant's processing is stopped and a new session issued, so a late result for
        // it fails the session check.
        model.clearCurrentlyProcessing();
        mSessionId = BaseEvent.newSessionId();

        mActiveVariantIndex = index;

        // Called for its clamping side effect; the returned model is not needed.
        getCurrentModel();

        refreshUi();
    }

    /**
     * Branches the active variant into a copy with id equal to the current count, inserted right
     * after it and made active. Example: [A, B] with A active gives [A, N, B] with index 1. The
     * result fragment's step position is kept as the target.
     */
    public final void addVariant() {
        if (Utils.isActivityDead(this) || wasResumedRecently()) {
            return;
        }

        resetResultFragment();

        ConstructorResultFragment resultFragment = getResultFragment();
        if (resultFragment != null) {
            mTargetIndex = resultFragment.getActiveIndex();
        }

        ConstructorModel model = getCurrentModel();
        ConstructorModel newModel = new ConstructorModel(model, mVariants.size());
        mVariants.add(++mActiveVariantIndex, newModel);
        refreshUi();
    }

    /**
     * Removes the active variant and switches to the one before it, or to index 0. Example:
     * removing index 2 of [A, B, C] activates B at 1; removing index 0 of [A, B] activates B at 0.
     */
    public final void deleteVariant() {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "deleteVariant() " + mActiveVariantIndex);

        if (Utils.isActivityDead(this)) {
            return;
        }

        mVariants.remove(mActiveVariantIndex);

        int index = Math.max(0, mActiveVariantIndex - 1);
        mActiveVariantIndex = -1;

        switchVariant(index);
    }


    /**
     * Reopens the crop screen with the variant's existing originals; the result returns through
     * the same 7684 branch as a first crop.
     */
    public final void openCrop() {
        if (Utils.isActivityDead(this) || wasResumedRecently()) {
            return;
        }

        resetResultFragment();

        ConstructorModel model = getCurrentModel();

        ActivityCompat.startActivityForResult(this,
                CropNRotateActivity.createIntent(this, mSessionId, model, 1, model.getOriginalModels()),
                7684,
                Utils.makeTransitionOptions(this, new Pair[]{new Pair(findViewById(R.id.collageView), getString(R.string.transition_image_name))}).toBundle());
    }

    /**
     * Applies the move to every variant that has both positions; the UI is refreshed only if some
     * model reports a change.
     */
    public final void moveStep(int from, int to) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "move " + from + " -> " + to);
        }

        if (Utils.isActivityDead(this)) {
            return;
        }

        boolean anyChanges = false;
        for (ConstructorModel model : mVariants) {
            if (model.getStepsSize() <= from || model.getStepsSize() <= to) {
                continue;
            }

            anyChanges |= model.moveStep(from, to);
        }

        if (anyChanges) {
            refreshUi();
        }
    }

    public final void deleteStep(int index) {
        if (Utils.isActivityDead(this)) {
            return;
        }

        ConstructorModel model = getCurrentModel();
        // Logged with the active variant's step id before deleting, while the step still exists.
        AnalyticsEvent.constructorStepDeleted(this, model.getStepLegacyId(index), index, mActiveVariantIndex, model.getAnalyticsMaxStepsIndex());

        for (ConstructorModel m : mVariants) {
            if (m.hasStep(index)) {
                m.deleteStep(index);
            }
        }

        // Targets the step before the deleted one, or step 0 when the first step is deleted.
        mTargetIndex = Math.max(0, index - 1);
        refreshUi();
    }

    public final void changeStepVisibility(int index, boolean visibility) {
        if (BuildConfig.DEBUG) Log.d(LOG_TAG, "changeVisibility " + index + "; visible=" + visibility);

        if (Utils.isActivityDead(this)) {
            return;
        }

        boolean anyChanges = false;
        for (ConstructorModel m : mVariants) {
            // Each variant reports whether its visibility changed; refresh runs only if any did.
            anyChanges |= m.changeStepVisibility(index, visibility);
        }

        if (anyChanges) {
            refreshUi();
        }
    }

    /**
     * Reopens postprocessing for step index with the result before it as input, or the cropped
     * original for step 0; mIsEdit makes the returned result replace this step.
     */
    public final void editStep(int index) {
        ConstructorModel model = getCurrentModel();
        if (Utils.isActivityDead(this) || wasResumedRecently()) {
            return;
        }

        model.setAnalyticsActiveIndex(index);

        mActiveIndex = index;
        mIsEdit = true;

        ProcessingResultEvent skippableResult = model.getSkippableActiveResult(index - 1);
        if (skippableResult == null) {
            skippableResult = buildResultEvent(model);
        }

        startPostprocessing(skippableResult, new Pair[]{Utils.createSharedElementPair(null)});
    }

    /**
     * Opens postprocessing from the result at index, which must exist; mIsEdit false makes the
     * returned result be inserted after it. Analytics records index + 1 as the active position.
     */
    public final void selectStep(int index, View view) {
        ConstructorModel model = getCurrentModel();
        if (Utils.isActivityDead(this) || !model.hasResult(index) || wasResumedRecently()) {
            return;
        }

        resetResultFragment();

        model.setAnalyticsActiveIndex(index + 1);

        mActiveIndex = index;
        mIsEdit = false;

        ProcessingResultEvent skippableResult = model.getSkippableActiveResult(model.getLastActiveIndex(index));
        if (skippableResult == null) {
            skippableResult = buildResultEvent(model);
        }

        startPostprocessing(skippableResult, new Pair[]{Utils.createSharedElementPair(view)});
    }

    @SafeVarargs
    private final void startPostprocessing(ProcessingResultEvent skippableResult, Pair<View, String>... sharedElements) {
        // wasResumedRecently and mStartPostprocessingForResult keep repeated refreshes or taps
        // from stacking postprocessing screens.
        if (Utils.isActivityDead(this) || wasResumedRecently() || mStartPostprocessingForResult) {
            return;
        }

        mStartPostprocessingForResult = true;
        resumeTime = SystemClock.elapsedRealtime();

        Intent intent = PostprocessingActivity.createPostprocessingIntent(this
                , skippableResult, getCurrentModel(), null, Postprocessing.Kind.CONSTRUCTOR, AdType.NONE, false);

        // The transition bundle is used only when the platform supports transitions and shared
        // elements were passed.
        if (Utils.supportsTransitions() && !Utils.isEmpty(sharedElements)) {
            Bundle options = Utils.makeTransitionOptions(this, sharedElements).toBundle();
            ActivityCompat.startActivityForResult(this, intent, 8345, options);
        } else {
            startActivityForResult(intent, 8345);
        }
    }

    @Override
    public final androidx.appcompat.widget.Toolbar getToolbar() {
        return actionToolbar;
    }

    /**
     * Shares the final result, or the currently shown step when shareCurrent is set. checkCombo
     * asks first whether to share only the current step or the whole combo.
     */
    private void shareResult(boolean checkCombo, boolean shareCurrent) {
        if (wasResumedRecently()) {
            return;
        }

        ConstructorResultFragment fragment = getResultFragment();
        if (fragment == null) {
            return;
        }

        resetResultFragment();

        ConstructorModel model = getCurrentModel();

        int activeIndex = fragment.getActiveIndex();
        int clampedIndex = fragment.getClampedActiveIndex();
        // Text models count as one extra final position. Example: 3 steps give last index 2
        // without texts and 3 with texts.
        boolean isLastStep = activeIndex == model.getStepsSize() - (model.hasTextModels() ? 0 : 1);

        if (!isLastStep && checkCombo) {

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (Utils.isActivityDead(ConstructorActivity.this)
                            || (which != DialogInterface.BUTTON_POSITIVE
                            && which != DialogInterface.BUTTON_NEGATIVE)) {
                        return;
                    }

                    // The positive button shares the current step and the negative the full combo;
                    // both run again with checkCombo false so the dialog does not repeat.
                    shareResult(false, which == DialogInterface.BUTTON_POSITIVE);

                }
            };

            new AlertDialog.Builder(this, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.constructor_share_alert)
                    .setPositiveButton(R.string.constructor_share_current_combo, listener)
                    .setNegativeButton(R.string.constructor_share_combo, listener)
                    .show();
            return;
        }

        ProcessingResultEvent resultEvent = shareCurrent ? model.getResult(clampedIndex) : model.getFinalResult();
        // With no result to share, the screen jumps to the last position, which makes the result
        // screen produce it, and nothing is shared this time.
        if (resultEvent == null) {
            mTargetIndex = model.getStepsSize() - (model.hasTextModels() ? 0 : 1);
            refreshUi();
            return;
        }

        // Texts are packed as stickers over the result image only for a full share.
        Bundle stickers = shareCurrent ? null : CollageView.packStickers(model.getTextModels());
        if (stickers != null) {
            CollageView.putImageUri(stickers, resultEvent.resultUri);
        }

        resumeTime = SystemClock.elapsedRealtime();

        int lastIndex = !shareCurrent ? model.getLastActiveIndex() : clampedIndex;
        model.setAnalyticsActiveIndex(lastIndex);

        // A copy of the event gets a new first step with its own content list, in which each
        // result-flagged entry is replaced by one with both flags false.
        ProcessingResultEvent eventResultEvent = new ProcessingResultEvent(resultEvent);
        CompositionStep step = eventResultEvent.steps.get(0);
        CompositionStep compositionStep = new CompositionStep(step, new ArrayList<>(step.contents));
        for (ListIterator<CropNRotateModel> iterator = compositionStep.contents.listIterator(); iterator.hasNext(); ) {
            CropNRotateModel c = iterator.next();
            if (c.isResult()) {
                iterator.set(new CropNRotateModel(c.uriPair, c.cropNRotate, false, false));
            }
        }
        eventResultEvent.steps.set(0, compositionStep);

        // A new session before sharing makes events still in flight for the old one fail the
        // session check.
        mSessionId = BaseEvent.newSessionId();
        Intent intent = ShareActivity.createIntentWithExtras(this, mSessionId, model, eventResultEvent, stickers, model.getCreatedCompositionCollageBundle(), model.getCreatedComposition(), model.isWatermarkRemoved(), "construct", null);

        // Videos open without a shared-element transition; images animate from the collage view
        // when it exists.
        if (resultEvent.kind == ProcessingResultEvent.Kind.VIDEO) {
            startActivityForResult(intent, 7867);
        } else {
            View view = findViewById(R.id.collageView);
            ActivityCompat.startActivityForResult(this, intent, 7867, Utils.makeTransitionOptions(this, view != null ? new Pair[]{new Pair(view, "collage")} : null).toBundle());
        }
    }
}
