/*
 * Shows a processed image, video or GIF result, and lets the user share it to another app, save it
 * to the gallery, or publish it as a composition. onCreate reads the result, template and collage
 * state from the launching intent, then installs a ShareFragment for the preview and a
 * ShareListFragment for share targets. Sharing and saving run as background jobs (Share,
 * DownloadToGallery) whose outcomes come back as sticky EventBus events. Each handler accepts only
 * events carrying the matching session id and removes them once handled. Rendered files with
 * stickers are cached in two URI fields and reused until clearRenderedFiles or finish, and finish
 * returns the watermark flag and any created composition to the caller.
 */
package com.norvenia.photolab.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photo.opeapi.retrofit.Emotion;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.CompositionErrorEvent;
import com.norvenia.photolab.events.CompositionEvent;
import com.norvenia.photolab.events.DownloadDoneEvent;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.events.ShareErrorEvent;
import com.norvenia.photolab.events.ShareEvent;
import com.norvenia.photolab.fragments.CreatedDialogFragment;
import com.norvenia.photolab.fragments.ProgressDialogFragment;
import com.norvenia.photolab.fragments.ShareFragment;
import com.norvenia.photolab.fragments.ShareListFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CompositionStep;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.services.DownloadToGallery;
import com.norvenia.photolab.services.Share;
import com.norvenia.photolab.services.ShareCacheCleanerService;
import com.norvenia.photolab.utils.ErrorHandler;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.ShareHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.Storage;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements OnResultCheckFileExists so that the file check started in each onResume reports back
 * through onResult.
 */
public class ShareActivity extends ToolbarActivity implements Utils.OnResultCheckFileExists {

    public static final String TAG = Utils.getTag(ShareActivity.class);

    public static int sLastIndex = -1;

    /**
     * Key for the caller's collage bundle, which is read into mCollageExtras.
     */
    private static final String EXTRA_COLLAGE = "EXTRA_COLLAGE";

    @State
    public TemplateModel mTemplate;
    @State
    protected ProcessingResultEvent mProcessingResult;
    @State
    protected boolean mWatermarkRemoved;

    /**
     * Session id from the launching intent, or -1 when the extra has no usable value. Downloads
     * are tagged with it, and onResult uses it to report a missing result file.
     */
    @State
    protected double mInputSessionId;

    /**
     * Id of the current Share job. It stays 0 until shareTo assigns BaseEvent.newSessionId, and
     * share and composition events must carry this exact value to be handled.
     */
    @State
    protected double mSessionId;

    /**
     * Image rendered with stickers by the last Share job. While it is non-empty, shareTo and
     * saveToDevice use it instead of rendering again.
     */
    @State
    protected Uri mLocalWithStickersUri;
    /**
     * Video rendered by the last Share job. shareTo needs it only for a GIF sent to a package
     * accepted by ShareHelper.isInstagramShareable.
     */
    @State
    protected Uri mLocalVideoWithStickersUri;

    /**
     * Keeps the isSecondClick argument, so that the retry after a permission grant repeats
     * saveToDevice with the same value.
     */
    @State
    protected boolean mSecondSaveToDevice;

    /**
     * True when any processing step's template has embeddedWatermark. Computed once in onCreate
     * and passed to ShareFragment.
     */
    @State
    protected boolean mEmbeddedWm;

    /**
     * Composition already posted for this result. createComposition reuses it, and finish returns
     * it to the caller.
     */
    @State
    protected CompositionModel mCreatedComposition;
    /**
     * Origin label passed to analytics and to CompositionPostActivity.
     */
    @State
    protected String mFrom;

    @State
    protected boolean mEmotionClosed;

    @State
    protected Emotion mEmotion;

    /**
     * Collage bundle supplied by the caller. It is passed to ShareFragment and
     * CompositionPostActivity, and it is compared with the created composition's collage bundle in
     * onCreate.
     */
    @State
    protected Bundle mCollageExtras;

    /**
     * Created in onCreate only when Utils.ensureUnlocked returns true, so it can stay null. It is
     * resumed and paused along with the activity.
     */
    public VideoAdsClient videoAdsClient;

    /**
     * Picks the portrait subclass when Utils.usePortraitLayout returns true, so callers never
     * choose the class themselves.
     */
    public static Intent createIntent(@NonNull Context context) {
        return new Intent(context, Utils.usePortraitLayout(context) ? com.norvenia.photolab.activities.portrait.ShareActivityPortrait.class : com.norvenia.photolab.activities.ShareActivity.class);
    }

    /**
     * Packs the arguments under the keys onCreate reads. "wm_removed", "created_mix" and
     * "created_mix_collage" are the same keys finish writes into its result, so a caller can pass
     * a previous result straight back in.
     */
    public static Intent createIntentWithExtras(@NonNull Context context, double inputSessionId,
                                                @NonNull TemplateModel template,
                                                @NonNull ProcessingResultEvent event, Bundle inputCollageExtras,
                                                Bundle createdCompositionExtras, CompositionModel result,
                                                boolean watermarkRemoved,
                                                @NonNull String from, Emotion emotion) {
        Intent intent = createIntent(context);
        intent.putExtra("session_id", inputSessionId);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra(ProcessingResultEvent.EXTRA, event);
        intent.putExtra(EXTRA_COLLAGE, inputCollageExtras);
        intent.putExtra("wm_removed", watermarkRemoved);

        intent.putExtra("created_mix", result);
        intent.putExtra("created_mix_collage", createdCompositionExtras);

        intent.putExtra("from", from);
        intent.putExtra(Emotion.EXTRA, emotion);
        return intent;
    }

    /**
     * Receives a finished Share render. Because the subscription is sticky, an event posted while
     * the activity was not registered is still delivered, and the mSessionId check drops events
     * from other jobs.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ShareEvent event) {
        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }

        // Removing the sticky event stops it from being delivered again on the next registration,
        // for example after recreation.
        EventBus.getDefault().removeStickyEvent(ShareEvent.class);

        FragmentManager fm = getSupportFragmentManager();
        // The share goes on only when ProgressDialogFragment.dismiss returns true; otherwise the
        // event is consumed without launching anything.
        if (ProgressDialogFragment.dismiss(fm)) {
            Uri imagePath = event.uri;
            Log.i(TAG, "share link: " + imagePath);

            if (Utils.isEmpty(imagePath)) {
                Utils.showErrorMessage(this, R.string.share_error);
                return;
            }

            // These rendered files let the next shareTo and download reuse them instead of
            // rendering again. clearRenderedFiles clears them.
            mLocalWithStickersUri = imagePath;
            mLocalVideoWithStickersUri = event.videoUri;
            // The hint toast is shown for every target except packages matched by
            // ShareHelper.isInstagramPackage. It is also shown when the package information is
            // missing.
            if (event.resolveInfo.activityInfo == null
                    || event.resolveInfo.activityInfo.applicationInfo == null
                    || !ShareHelper.isInstagramPackage(event.resolveInfo.activityInfo.applicationInfo.packageName)) {
                ToastCompat toast = Utils.makeToast(this, R.string.share_toast, ToastType.MESSAGE);
                toast.setView(getLayoutInflater().inflate(R.layout.share_toast, null, false));
                // A negative y offset of the toolbar height lifts the centered toast above the
                // middle of the screen.
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -super.getToolbarHeight());
                toast.show();
            }
            // The cached URIs were just set, so shareTo can launch the target directly instead of
            // starting another Share job.
            shareTo(event.intent, event.resolveInfo);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(ShareErrorEvent event) {
        // Same session filter as for ShareEvent. Here the exact event instance is removed, and the
        // localized error appears only if a progress dialog was dismissed.
        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);
        if (ProgressDialogFragment.dismiss(getSupportFragmentManager())) {
            Throwable e = event.error;
            ErrorLocalization.showError(getApplicationContext(), TAG, e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionEvent event) {
        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }

        mCreatedComposition = event.composition;

        EventBus.getDefault().removeStickyEvent(CompositionEvent.class);
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);

        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment.dismiss(fm);
        CreatedDialogFragment.show(this, mCreatedComposition);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(CompositionErrorEvent event) {
        if (Utils.isDead(this) || event.sessionId != mSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);
        FragmentManager fm = getSupportFragmentManager();
        if (ProgressDialogFragment.dismiss(fm)) {
            Utils.showToast(this, "Composition create error: " + event.error.getMessage(), ToastType.ERROR);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(RewardedEvent event) {
        if (Utils.isDead(this)) {
            return;
        }
        mWatermarkRemoved = true;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ((ShareFragment) fragment).removeWatermarkSticker();
        }
    }

    /**
     * Time of the last handled download. onPause compares against it, and onResume sets it to 0
     * after showing the toast.
     */
    private long downloadTimeMillis;
    /**
     * Toast for a finished download. It is kept across a pause so that onResume can show it again.
     */
    private ToastCompat downloadToast;

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void handle(DownloadDoneEvent event) {
        // Downloads are matched against the input session id rather than mSessionId, because
        // saveToDevice passes mInputSessionId to DownloadToGallery.
        if (Utils.isDead(this) || event.sessionId != mInputSessionId) {
            return;
        }

        EventBus.getDefault().removeStickyEvent(event);

        downloadTimeMillis = System.currentTimeMillis();
        // The toast text depends on the result kind: VIDEO gets the video title, GIF the GIF
        // title, and anything else the image title.
        if (downloadToast == null) {
            int resId = mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO
                    ? R.string.downloaded_title_video
                    : mProcessingResult.kind == ProcessingResultEvent.Kind.GIF ?
                    R.string.downloaded_title_gif
                    : R.string.downloaded_title;
            downloadToast = Utils.makeToast(this, resId, ToastType.MESSAGE);
            downloadToast.setDuration();
        }
        // While paused, the toast is only created here; onResume shows it.
        if (isResumed) {
            downloadToast.show();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents flagged from_foreground_notification do not replace the stored intent, so
        // getIntent keeps returning the original extras.
        if (intent != null && !intent.getBooleanExtra("from_foreground_notification", false)) {
            setIntent(intent);
        }
    }

    @Override
    public final String getAdMobSmartId() {
        return Settings.getAdMobShareBannerId(getApplicationContext());
    }

    @Override
    protected final void setupToolbar() {
        setTitleRes(R.string.save_share_title);
        setNavigationIcon(R.drawable.ic_back);
    }

    @SuppressLint("StringFormatInvalid")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentBackground(R.color.default_background);

        // Makes the coordinator layout move as one unit in activity transitions; this applies only
        // on tablets running Lollipop or later.
        if (Utils.hasLollipop() && Utils.isTablet()) {
            CoordinatorLayout coordinatorLayout = super.getCoordinatorLayout();
            if (coordinatorLayout != null) {
                coordinatorLayout.setTransitionGroup(true);
            }
        }

        // Intent extras are read only on first creation. A recreated activity keeps the values it
        // saved.
        if (null == savedInstanceState) {
            Bundle extras = getIntent().getExtras();
            // Without a session id there is no result to show, so the activity closes at once.
            if (extras == null || !extras.containsKey("session_id")) {
                Log.e(TAG, "Empty intent extras!");
                finish();
                return;
            }
            mInputSessionId = extras.getDouble("session_id", -1);
            mProcessingResult = extras.getParcelable(ProcessingResultEvent.EXTRA);
            mTemplate = extras.getParcelable(TemplateModel.EXTRA);
            mFrom = extras.getString("from");
            // OR-assignment keeps a true value already in the field. On first creation the field
            // starts false, so it simply takes the extra.
            mWatermarkRemoved |= extras.getBoolean("wm_removed");

            mEmotion = extras.getParcelable(Emotion.EXTRA);

            mCollageExtras = extras.getBundle(EXTRA_COLLAGE);

            CompositionModel composition = extras.getParcelable("created_mix");
            Bundle compositionExtras = extras.getBundle("created_mix_collage");

            // A composition passed in is kept only if its templateModels equal the current steps
            // and both collage bundles are equal. For example, a composition made from different
            // steps is dropped, so createComposition posts a new one.
            boolean isComboSameAsResult = (composition == null) || composition.templateModels.equals(mProcessingResult.steps);
            mCreatedComposition = Utils.equalBundles(mCollageExtras, compositionExtras) && isComboSameAsResult ? composition : null;

            mEmbeddedWm = false;
            // One step with embeddedWatermark set is enough to make mEmbeddedWm true.
            for (TemplateModel templateModel : mProcessingResult.steps) {
                mEmbeddedWm |= templateModel.embeddedWatermark;
            }
        }

        ViewGroup container = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.share_activity, container, true);
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.share_content);
        // Only IMAGE, VIDEO and GIF results are supported; any other kind throws.
        switch (mProcessingResult.kind) {
            case IMAGE:
            case VIDEO:
            case GIF:
                if (Utils.ensureUnlocked(this) && videoAdsClient == null) {
                    videoAdsClient = new VideoAdsClient(this);
                }
                // The preview fragment is replaced unless the existing one is a ShareFragment with
                // the expected tag that already shows this resultUri. That way, after recreation
                // the restored fragment and its collage state are kept.
                if (!(fragment instanceof ShareFragment)
                        || !ShareFragment.TAG.equals(fragment.getTag())
                        || !mProcessingResult.resultUri.equals(((ShareFragment) fragment).getArguments() == null
                        ? null : ((ShareFragment) fragment).getArguments().getParcelable("EXTRA_IMAGE_URI"))) {
                    ShareFragment shareFragment = ShareFragment.newInstance(mSessionId, mProcessingResult.kind,
                            mProcessingResult.resultUri, mProcessingResult.trackingInfo,
                            mCollageExtras, mWatermarkRemoved, mEmbeddedWm);
                    fm.beginTransaction().replace(R.id.share_content, shareFragment, ShareFragment.TAG).commitAllowingStateLoss();
                }

                // A progress dialog restored after recreation gets the listener again, so
                // cancelling it still stops the current Share session.
                if (savedInstanceState != null) {
                    Fragment dialogFragment = getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                    if (dialogFragment instanceof ProgressDialogFragment) {
                        ((ProgressDialogFragment) dialogFragment).cancelListener = cancelListener;
                    }
                }

                FragmentManager fragmentManager = getSupportFragmentManager();
                // The share list is added only once; a restored instance is left in place.
                if (fragmentManager.findFragmentById(R.id.share_list) == null) {
                    fragmentManager.beginTransaction()
                            .replace(R.id.share_list, ShareListFragment.newInstance(mTemplate), ShareListFragment.TAG)
                            .commitAllowingStateLoss();
                }
                inflateToolbarMenu(R.menu.share);
                setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (Utils.isDead(ShareActivity.this)) {
                            return false;
                        }

                        // The download menu item saves to the device as a second click.
                        if (item != null && item.getItemId() == R.id.download) {
                            saveToDevice(true);
                            return true;
                        }

                        return false;
                    }
                });
                break;
            default:
                throw new IllegalStateException("event.kind");
        }
    }

    @Override
    public final void trackBackPressed(boolean appBarBackIconPressed) {
        super.trackBackPressed(appBarBackIconPressed);

    }

    /**
     * Lets handle(DownloadDoneEvent) decide whether the toast can be shown immediately.
     */
    private boolean isResumed = false;

    @Override
    public void onResume() {
        super.onResume();

        isResumed = true;

        if (videoAdsClient != null) {
            videoAdsClient.resume(this);
        }

        if (Utils.isDead(this)) {
            return;
        }

        // Setting the time to 0 makes the elapsed time in the next onPause far above 3000 ms, so a
        // toast shown here is dropped at that pause.
        if (downloadToast != null) {
            downloadToast.show();
            downloadTimeMillis = 0;
        }

        // Every resume starts a new existence check of the result file. onPause cancels it if it
        // is still running, and the outcome arrives in onResult.
        fileCheckTask = new Utils.CheckFileExists(mProcessingResult.resultUri, this);
        fileCheckTask.execute();
    }

    /**
     * Shared by every progress dialog this activity shows. Cancelling stops the Share job for the
     * current mSessionId.
     */
    private ProgressDialogFragment.OnCancelListener cancelListener = new ProgressDialogFragment.OnCancelListener() {

        @Override
        public final void onCancelled() {
            Share.stopSession(ShareActivity.this, mSessionId);
        }
    };

    @Override
    public void onPause() {
        isResumed = false;

        if (downloadToast != null) {
            downloadToast.dismiss();
            // A download that finished within the last 3 seconds keeps its toast for the next
            // onResume. For example, 1000 ms elapsed keeps it, while 5000 ms elapsed drops it.
            if (System.currentTimeMillis() - downloadTimeMillis > 3000L) {
                downloadToast = null;
            }
        }

        if (videoAdsClient != null) {
            videoAdsClient.pause(this);
        }

        // Cancels a check that is still pending, so its result cannot reach onResult after the
        // pause.
        if (fileCheckTask != null && !fileCheckTask.isCancelled() &&
                fileCheckTask.getStatus() != AsyncTask.Status.FINISHED) {
            fileCheckTask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //region onResultCheckFileExists impl
    private Utils.CheckFileExists fileCheckTask;

    @Override
    public final void onResult(Throwable cause) {
        if (Utils.isDead(this)) {
            return;
        }

        if (cause != null) {
            if (mInputSessionId != -1) {
                EventBus.getDefault().postSticky(new ProcessingErrorEvent(mInputSessionId, cause));
            }
            finish();
        }
    }
    //endregion

    public final String getResultUrl() {
        return mProcessingResult.trackingInfo;
    }

    public final boolean isWatermarkRemoved() {
        return mWatermarkRemoved;
    }

    /**
     * The primitive field is boxed, so this never returns null.
     */
    public final Double getInputSessionId() {
        return mInputSessionId;
    }

    public final boolean isImageResult() {
        return mProcessingResult.kind == ProcessingResultEvent.Kind.IMAGE;
    }

    /**
     * Captures the collage view's state after resetting its selection and returns a clone of the
     * bundle. Returns null when the content fragment is not a ShareFragment.
     */
    private Bundle saveShareState() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            Bundle bundle = new Bundle();
            shareFragment.collageView.resetSelection(false, false);
            shareFragment.collageView.saveState(bundle);
            return (Bundle) bundle.clone();
        }
        return null;
    }

    /**
     * True only when the watermark was not removed and the ShareFragment still has a watermark
     * sticker. Analytics reports this value.
     */
    private boolean isWatermarkVisible() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        return !mWatermarkRemoved && fragment instanceof ShareFragment
                && ((ShareFragment) fragment).hasWatermarkSticker();
    }

    /**
     * Removes the pending watermark tip runnable from the collage view before a share, save or
     * composition starts.
     */
    private void cancelPendingCallbacks() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment instanceof ShareFragment) {
            ShareFragment shareFragment = (ShareFragment) fragment;
            if (shareFragment.collageView != null) {
                shareFragment.collageView.removeCallbacks(shareFragment.watermarkTipRunnable);
            }
        }
    }

    @Override
    public void finish() {
        // Clearing RewardedEvent keeps a later ShareActivity from picking up this activity's
        // watermark removal.
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        Intent response = new Intent();
        response.putExtra("wm_removed", mWatermarkRemoved);
        if (mCreatedComposition != null) {
            response.putExtra("created_mix", mCreatedComposition);
            response.putExtra("created_mix_collage", mCollageExtras);
        }
        setResult(RESULT_OK, response);

        // Passing true always starts the cache cleaner, whether or not rendered files are cached.
        cleanupShareCache(true);
        super.finish();
    }

    // region save to gallery
    public final void saveToDevice(boolean isSecondClick) {
        cancelPendingCallbacks();
        mSecondSaveToDevice = isSecondClick;

        // When checkPermissions returns false, nothing happens now. A grant that reaches
        // onRequestPermissionsResult repeats the call with mSecondSaveToDevice.
        if (!PermissionHelper.checkPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }

        trackShareEvent(null, isSecondClick);

        boolean showBanner = Settings.isShowPostdownloadGoProBanner(getApplicationContext());
        // A cached render already contains the stickers, so it is saved without collage state.
        // Otherwise the original resultUri is saved together with the collage state from
        // saveShareState.
        boolean useWithStickers = !Utils.isEmpty(mLocalWithStickersUri);

        DownloadToGallery.start(this, mInputSessionId, useWithStickers ? mLocalWithStickersUri : mProcessingResult.resultUri,
                useWithStickers ? null : saveShareState(), !showBanner);

        if (showBanner) {
            openProBanner("postdownload");
        }
    }
    // endregion

    public final void createComposition(final boolean isLinkClick) {
        // The largest maxPhotos over all steps must be at most 3. For example, steps with 1, 2 and
        // 4 photos give 4, which is rejected with a toast.
        int maxPhotos = 0;
        for (CompositionStep templateModel : mProcessingResult.steps) {
            maxPhotos = Math.max(maxPhotos, templateModel.maxPhotos);
        }
        boolean isCompositionCombo = maxPhotos <= 3;

        if (!isCompositionCombo) {
            Utils.showToast(this, getString(R.string.mixes_cant_create, 3), ToastType.MESSAGE);
            return;
        }

        int maxStepsCount = Settings.getConstructorMaxStepsCount(this);
        // A limit of 0 or less disables the step check. With a limit of 5 and 6 steps, the toast
        // is formatted with 6.
        if (maxStepsCount > 0 && mProcessingResult.steps.size() > maxStepsCount) {
            Utils.showToast(this, getString(R.string.combo_max_steps_body, Settings.getConstructorMaxStepsCount(this) + 1), ToastType.TIP);
            return;
        }

        cancelPendingCallbacks();

        // An existing composition is first fetched to confirm it still exists on the server.
        if (mCreatedComposition != null) {
            showProgressDialog();
            RestClient.getClient(this).fetchDoc(mCreatedComposition.id)
                    .enqueue(new retrofit2.Callback<CompositionAPI.Doc>() {

                        @Override
                        public void onResponse(Call<CompositionAPI.Doc> call, Response<CompositionAPI.Doc> response) {
                            if (Utils.isDead(ShareActivity.this)) {
                                return;
                            }

                            ProgressDialogFragment.dismiss(getSupportFragmentManager());
                            // A 404 response means the composition is gone, so the field is
                            // cleared and createComposition runs again to post a new one.
                            if (response.code() == 404) {
                                mCreatedComposition = null;
                                createComposition(isLinkClick);
                            } else if (ErrorHandler.handleResponseError(ShareActivity.this, response)) {
                                CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                                trackShareEvent(null, null);
                            }
                        }

                        @Override
                        public void onFailure(Call<CompositionAPI.Doc> call, Throwable t) {
                            if (Utils.isDead(ShareActivity.this)) {
                                return;
                            }

                            ProgressDialogFragment.dismiss(getSupportFragmentManager());
                            ErrorHandler.showErrorInView(ShareActivity.this, t, getSnackbarParentView());
                        }
                    });
            return;
        }

        boolean loggedIn = true;
        // A link click skips the login check. Otherwise, a missing token opens the login screen
        // with request code 51735, and onActivityResult then calls createComposition again.
        if (!isLinkClick) {
            loggedIn = UserToken.hasToken(getApplicationContext());
            if (!loggedIn) {
                startActivityForResult(CompositionLoginActivity.createIntent(this, CompositionLoginActivity.From.Create, -1, false), 51735);
            }
        }

        if (loggedIn) {
            Intent intent = CompositionPostActivity.createIntent(this,
                    mSessionId,
                    mTemplate,
                    mProcessingResult,
                    mCollageExtras,
                    mFrom,
                    isLinkClick);
            // Video results start without a shared element. Other kinds animate the collage view
            // as "collage" when it is present.
            if (mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO) {
                startActivityForResult(intent, 936);
            } else {
                View collageView = findViewById(R.id.collageView);
                ActivityCompat.startActivityForResult(this, intent, 936,
                        Utils.makeTransitionOptions(this,
                                collageView != null ? Pair.create(collageView, "collage") : null).toBundle());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A retry happens only when the PermissionHelper request granted the storage permission.
        // Every other result goes to super.
        if (!Utils.isDead(this)
                && requestCode == PermissionHelper.REQUEST_CODE
                && permissions.length > 0
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveToDevice(mSecondSaveToDevice);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Drops the cached renders, so that the next shareTo or saveToDevice renders again. The
     * cleaner runs before the fields are cleared, so it still sees the old URIs.
     */
    public final void clearRenderedFiles() {
        cleanupShareCache(false);
        mLocalWithStickersUri = null;
        mLocalVideoWithStickersUri = null;
    }

    private void cleanupShareCache(boolean stopSelf) {
        // The cleaner starts when forced or when at least one rendered URI is cached.
        if (stopSelf || !Utils.isEmpty(mLocalWithStickersUri) || !Utils.isEmpty(mLocalVideoWithStickersUri)) {
            ShareCacheCleanerService.start(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Login result. On success, createComposition is posted to run after this callback
        // returns, using the link-click flag from the login screen.
        if (requestCode == 51735) {
            if (resultCode == RESULT_OK) {
                final boolean isLinkClicked = intent != null && intent.getBooleanExtra("do_share_without_login", false);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isDead(ShareActivity.this)) {
                            return;
                        }

                        createComposition(isLinkClicked);
                    }
                });
            }
            return;
        }

        // Composition post result. A returned composition is stored, tracked and shown in a posted
        // dialog. A cancelled post also closes this activity.
        if (requestCode == 936) {
            if (resultCode == RESULT_OK && intent != null && intent.hasExtra("created_mix")) {
                mCreatedComposition = intent.getParcelableExtra("created_mix");
                trackShare((ResolveInfo) null);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isDead(ShareActivity.this)) {
                            return;
                        }

                        CreatedDialogFragment.show(ShareActivity.this, mCreatedComposition);
                    }
                });
            }

            if (resultCode == RESULT_CANCELED) {
                finish();
            }
            return;
        }

        // Any other request code is forwarded to the preview fragment and then to super.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.share_content);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private void showProgressDialog() {
        // show may return null, in which case no listener is attached.
        ProgressDialogFragment fragment = ProgressDialogFragment.show(this, getSupportFragmentManager());
        if (fragment != null) {
            fragment.cancelListener = cancelListener;
        }
    }

    /**
     * Other apps cannot open file-scheme URIs, so a file URI is converted to a FileProvider URI
     * with read permission granted on the intent. Other schemes are attached unchanged.
     */
    public final Intent attachStream(Intent intent, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File imageFile = new File(uri.getPath());
            Context applicationContext = getApplicationContext();
            Uri streamUri = Utils.getFileProviderUri(applicationContext, imageFile);
            Utils.grantUriPermissions(applicationContext, intent, streamUri);
            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        return intent;
    }

    public final void shareTo(Intent intent, ResolveInfo info) {
        cancelPendingCallbacks();
        // A GIF sent to a package accepted by isInstagramShareable is shared as its rendered
        // video, so both cached renders must exist.
        boolean instagramGif = mProcessingResult.kind == ProcessingResultEvent.Kind.GIF
                && info.activityInfo != null
                && info.activityInfo.applicationInfo != null
                && ShareHelper.isInstagramShareable(info.activityInfo.applicationInfo.packageName);
        boolean imageOk = !Utils.isEmpty(mLocalWithStickersUri);
        boolean videoOk = !Utils.isEmpty(mLocalVideoWithStickersUri);
        boolean exists = (instagramGif ? imageOk && videoOk : imageOk);
        if (exists) {
            //already had processed
            Uri uri = instagramGif ? mLocalVideoWithStickersUri : mLocalWithStickersUri;
            try {
                intent.setType(!instagramGif && mProcessingResult.kind != ProcessingResultEvent.Kind.VIDEO ? "image/*" : "video/*");
                attachStream(intent, uri);
                // Targets the chosen component directly, so no chooser appears.
                intent.setClassName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                startActivity(intent);

                trackShare(info);
            } catch (Throwable e) {
                e.printStackTrace();
                Utils.showErrorMessage(this, R.string.share_error);
            }
            return;
        }

        showProgressDialog();
        String ext = mProcessingResult.kind == ProcessingResultEvent.Kind.GIF
                ? ".gif" : mProcessingResult.kind == ProcessingResultEvent.Kind.VIDEO
                ? ".mp4" : ".jpg";
        // The template's legacyId is turned into a safe name: spaces become underscores, then
        // anything but ASCII letters and underscores is removed. For example, "Neon Glow 2"
        // becomes "Neon_Glow_2" and then "Neon_Glow_".
        String fileName = "PhotoLab_app_"
                + mTemplate.legacyId.replace(' ', '_').replaceAll("[^A-Za-z_]", "") + "_"
                + Storage.createImageFileName() + ext;
        // A fresh session id before starting means only events from this job pass the handlers'
        // checks.
        mSessionId = BaseEvent.newSessionId();
        Share.start(this, mProcessingResult.resultUri, mLocalWithStickersUri,
                saveShareState(), fileName, mSessionId, instagramGif, intent, info);
    }

    private void trackShare(ResolveInfo info) {
        trackShareEvent(info, null);
    }

    /**
     * The destination label is the package name when info is set, "download" when isSecondClick is
     * set, and "composition" otherwise.
     */
    private void trackShareEvent(ResolveInfo info, Boolean isSecondClick) {
        boolean shouldTrackRecipeGenerated = true;
        CompositionModel composition = null;
        if (mTemplate instanceof CompositionModel) {
            composition = (CompositionModel) mTemplate;
            AnalyticsEvent.trackCompositionShare(this, mTemplate.getAnalyticId(), info != null
                    ? info.activityInfo.applicationInfo.packageName
                    : isSecondClick != null ? "download" : "composition",
                    isWatermarkVisible(), mFrom, composition.source, composition.tag, composition.noAdPosition);
        } else if (mTemplate instanceof ConstructorModel) {
            ConstructorModel constructorModel = (ConstructorModel) mTemplate;
            int index = constructorModel.getAnalyticsActiveIndex();
            AnalyticsEvent.trackConstructorShare(this, constructorModel.getStepLegacyId(index),
                    info != null
                            ? info.activityInfo.applicationInfo.packageName
                            : isSecondClick != null ? "download" : "composition",
                    isWatermarkVisible(), info == null, index, constructorModel.getAnalyticsMaxStepsIndex());
            // Constructor shares never send the recipe event.
            shouldTrackRecipeGenerated = false;
        } else {
            AnalyticsEvent.trackTemplateShare(this, mTemplate.legacyId,
                    info != null ? info.activityInfo.applicationInfo.packageName
                            : isSecondClick != null ? "download" : "composition",
                    isWatermarkVisible(), mFrom,
                    info == null && (isSecondClick != null && isSecondClick),
                    mProcessingResult.trackingInfo);
        }

        // The recipe event fires when the result has more or fewer steps than the template itself,
        // which is the templateModels size for a composition and 1 otherwise.
        if (shouldTrackRecipeGenerated) {
            int size = composition != null ? composition.templateModels.size() : 1;
            if (size != mProcessingResult.steps.size()) {
                String[] steps = new String[3];
                // Up to three extra step ids are collected from the last step backwards. For
                // example, a plain template with 4 steps gives steps 3, 2 and 1. Unfilled slots
                // stay null.
                for (int i = mProcessingResult.steps.size() - 1, index = 0; i >= size && index < 3; i--, index++) {
                    steps[index] = mProcessingResult.steps.get(i).legacyId;
                }
                AnalyticsEvent.trackRecipeGenerated(this, mTemplate.legacyId,
                        info != null ? info.activityInfo.applicationInfo.packageName
                                : isSecondClick != null ? "download" : "composition",
                        composition != null ? "composition" : "fx",
                        steps[0], steps[1], steps[2]);

            }
        }
    }
}
