/*
 * Shows a finished result, an image collage or an MP4 video, on the share screen and manages its
 * removable watermark sticker. newInstance packs the inputs into arguments. onCreateView and
 * onViewCreated read them, set up the CollageView with touch, gesture and double-tap listeners,
 * and start playback for video results. On first creation they also restore the collage and add a
 * watermark taken from watermarkStack. Tapping the watermark opens the go-pro dialog, whose "not
 * now" button can lead to the watch-video dialog and a rewarded ad that removes the watermark
 * through ShareFragment$6. ExtendedAsyncImageLoader reports load results back, falling back to the
 * next watermark or closing the screen, and it schedules the tip toast; the tutorial helpers share
 * tutorialPopup with positionTutorial.
 */
package com.norvenia.photolab.fragments;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.PopupWindow;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.events.ProcessingResultEvent.Kind;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.VideoPlayerHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.SimpleStickerStateChangeListener;

import java.util.Stack;
import android.util.Log;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import org.greenrobot.eventbus.EventBus;
import android.app.Dialog;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.norvenia.photolab.activities.BaseActivity;

public class ShareFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(ShareFragment.class);

    private static final String watermarkTintedUrl = null;
    private static final String watermarkUrl = null;

    // set once the collage has been initialized from the arguments
    boolean canShowWatermarkTip = false;

    /**
     * Tracking string from the arguments; it also serves as the image loader's cache key and is
     * saved under "signature".
     */
    String resultTrackingInfo;
    private Uri imageUri;

    /**
     * True when the result Uri has an .mp4 extension. It turns zoom off, adds the video player and
     * makes the collage report every fed touch as consumed.
     */
    boolean isVideo;

    /**
     * Created only for video results; each lifecycle method checks it for null.
     */
    private VideoPlayerHelper videoPlayerHelper;

    /**
     * Built in onViewCreated with ShareFragment$2 and fed by the collage touch listener
     * ShareFragment$3.
     */
    GestureDetector gestureDetector;
    /**
     * Holds the tutorial popup while it is showing, or null otherwise. ShareFragment$10 clears it
     * on dismiss, and the tutorial code treats null as meaning no tutorial is open.
     */
    PopupWindow tutorialPopup;
    /**
     * Starts the tutorial: ShareFragment$1 hides the help icon, resets zoom if needed and opens
     * the popup.
     */
    private View.OnClickListener tutorialClickListener = new ShareFragment$1(this);

    /**
     * Candidate watermarks. addWatermarkSticker pops the top entry, and a failed watermark load
     * pops the next one, so the entry pushed last is tried first.
     */
    protected Stack<Settings.Watermark> watermarkStack;

    public CollageView collageView;

    /**
     * Zooms on double taps away from the watermark; see ShareFragment$7.
     */
    SimpleStickerStateChangeListener stickerStateListener = new ShareFragment$7(this);

    /**
     * Posted 2000 ms after the watermark is displayed, and cancelled when the watermark is tapped.
     */
    public Runnable watermarkTipRunnable = new ShareFragment$8(this);

    /**
     * Builds the fragment with all inputs stored in its arguments. onCreateView reads them without
     * a null check, so the fragment must be created here. kind is stored by its ordinal under
     * Kind.EXTRA, and wmRemoved or hasWmSticker set to true keeps the watermark from being added.
     */
    public static ShareFragment newInstance(double session_id, Kind kind, Uri imageUri,
                                            String resultTrackingInfo, Bundle collage,
                                            boolean wmRemoved, boolean hasWmSticker) {
        ShareFragment fragment = new ShareFragment();

        Bundle args = new Bundle();
        args.putParcelable("EXTRA_IMAGE_URI", imageUri);
        args.putDouble("session_id", session_id);
        args.putInt(Kind.EXTRA, kind.ordinal());
        args.putString("result_tracking_info", resultTrackingInfo);
        args.putBundle("EXTRA_COLLAGE", collage);
        args.putBoolean("wm_removed", wmRemoved);
        args.putBoolean("wm_embedded", hasWmSticker);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        resultTrackingInfo = arguments.getString("result_tracking_info");
        imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
        // the result is treated as a video by the extension of its Uri
        isVideo = FileExtension.isMp4(FileExtension.getExtension(imageUri));
        return inflater.inflate(R.layout.share, container, false);
    }

    @TargetApi(23)
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = getContext();

        collageView = view.findViewById(R.id.collageView);
        collageView.setActiveCornerEnable(true);
        collageView.setStickersInteractive(false);
        // Zoom is supported only for image results.
        collageView.setSupportZoom(!isVideo);
        collageView.setClipImageBounds(true);
        // The loader reports load failures and displayed images back to this fragment; see
        // ExtendedAsyncImageLoader.
        collageView.setImageLoader(new ShareFragment.ExtendedAsyncImageLoader(this));
        collageView.setOnStickerStateChangeListener(stickerStateListener);

        gestureDetector = new GestureDetector(context, new ShareFragment$2(this));
        // Touches reach the gesture detector, whose single taps drive the watermark actions.
        collageView.setOnTouchListener(new ShareFragment$3(this));
        // Double taps on stickers zoom through ShareFragment$4, but only while zoomEnabled is set.
        collageView.setOnStickerStateChangeListener(new ShareFragment$4(this));

        if (isVideo) {
            SimpleExoPlayerView videoView = view.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            // Plays the MP4 from imageUri; ShareFragment$5 turns the collage background on or off
            // with the playing state.
            videoPlayerHelper = new VideoPlayerHelper(context, videoView, imageUri,
                    1f, new ShareFragment$5(this));
        }

        final ToolbarActivity activity = (ToolbarActivity) getActivity();

        // Collage content and watermark are set up only on first creation. On a recreation none of
        // this runs, so canShowWatermarkTip stays false and no tip toast is scheduled.
        if (savedInstanceState == null) {
            Bundle arguments = getArguments();
            if (arguments != null) {
                Bundle collage = arguments.getBundle("EXTRA_COLLAGE");
                // A saved collage bundle takes precedence over the plain image Uri.
                if (collage != null) {
                    collageView.restoreCollage(collage);
                } else {
                    Uri imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
                    collageView.setImageUri(imageUri);
                }

                // The stack gets the constant watermark first and the one from Settings on top,
                // each only if its tinted URL is non-empty. An empty stack makes
                // addWatermarkSticker return without adding a sticker.
                if (isWatermarkRemovable(activity)) {
                    watermarkStack = new Stack<>();
                    if (!Utils.isEmpty(watermarkTintedUrl)) {
                        Settings.Watermark wm = new Settings.Watermark();
                        wm.tintedUrl = watermarkTintedUrl;
                        wm.url = watermarkUrl;
                        watermarkStack.push(wm);
                    }
                    Settings.Watermark wm = Settings.getWatermark(context);
                    if (wm != null && !Utils.isEmpty(wm.tintedUrl)) {
                        watermarkStack.push(wm);
                    }
                    addWatermarkSticker();
                }

                // This is set even when no watermark was added, but the tip also requires a
                // removable watermark.
                canShowWatermarkTip = true;
            }
        }

        // The help icon is hidden and the title click listener cleared for this screen.
        activity.setHelpIconVisible(false);
        activity.setTitleClickListener(null);

        // handle the results of the rewarded video
        VideoAdsClient client = getActivity() instanceof ShareActivity ? ((ShareActivity) getActivity()).videoAdsClient : null;
        // The callback is wired only when the activity is a ShareActivity with a video ad client;
        // it captures the ids used in the ad analytics.
        if (client != null) {
            final String legacyId = ((ShareActivity) getActivity()).mTemplate.legacyId;
            final String adMobVideoId = Settings.getAdMobShareVideoId(context);
            final String trackingInfo = ((ShareActivity) getActivity()).getResultUrl();

            // Replaces any earlier callback on the activity's client, so this fragment receives
            // the reward.
            client.callback = new ShareFragment$6(this, context, legacyId, adMobVideoId, trackingInfo);
        }
    }

    /**
     * True only when all of these hold: Utils.ensureUnlockedInApp passes, the arguments mark the
     * watermark as neither removed nor embedded, Settings does not hide watermarks, and the host
     * is a ShareActivity that has not removed it. The result must also be an image, or the device
     * must be large. The activity and settings are read on each call, so onResume can check again.
     */
    final boolean isWatermarkRemovable(Activity activity) {
        return Utils.ensureUnlockedInApp(activity) &&
                getArguments() != null && !getArguments().getBoolean("wm_removed", false) &&
                !getArguments().getBoolean("wm_embedded", false) &&
                !Settings.isHideWatermark(activity) &&
                getActivity() instanceof ShareActivity &&
                !((ShareActivity) getActivity()).isWatermarkRemoved() &&
                (!isVideo || Utils.isLargeDevice());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof ToolbarActivity) {
            // The toolbar ad is updated and the toolbar shown only when the host is a
            // ToolbarActivity and Utils.ensureUnlocked passes.
            if (Utils.ensureUnlocked(activity)) {
                ToolbarActivity toolbarActivity = (ToolbarActivity) activity;
                toolbarActivity.updateAd(true);
                toolbarActivity.showToolbar();
            }
        }
    }

    /**
     * Checks if the shared collage has a watermark.
     *
     * @return {@code true} if watermarked.
     */
    public final boolean hasWatermarkSticker() {
        return collageView != null && collageView.getWatermarkSticker() != null;
    }

    /**
     * Called after each watermark add or remove, so the ShareActivity drops its rendered files,
     * which were made with the previous watermark state.
     */
    private void onWatermarkChanged() {
        if (getActivity() instanceof ShareActivity) {
            ((ShareActivity) getActivity()).clearRenderedFiles();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("signature", resultTrackingInfo);
    }

    /**
     * Pops one watermark, adds it as a sticker, then animates it in. It returns without a sticker
     * when the fragment has no context, the stack is null or empty, the popped entry is null, or
     * its tinted URL gives no Uri. The untinted Uri is passed on as parsed.
     */
    final void addWatermarkSticker() {
        Context c = getContext();
        if (c == null || Utils.isEmpty(watermarkStack))
            return;

        Settings.Watermark wm = watermarkStack.pop();
        if (wm == null)
            return;

        Uri tinted = Utils.parseUri(wm.tintedUrl);
        if (Utils.isEmpty(tinted))
            return;

        Uri nonTinted = Utils.parseUri(wm.url);
        WatermarkStickerDrawable sticker = new WatermarkStickerDrawable(c, tinted, nonTinted, collageView.getImageLoader());
        // The sticker is placed with rectangle coordinates running from 0,0 to 1,1.
        float pw = 0.0f;
        float ph = 0.0f;
        float w = 1.0f;
        float h = 1.0f;
        sticker.setRectCoords(pw, ph, w, h);
        collageView.addSticker(sticker, false);
        onWatermarkChanged();

        animateWatermarkIn(collageView, sticker);
    }

    /**
     * Removes the collage's current watermark sticker and redraws. With no collage or no watermark
     * nothing happens, so repeated calls are harmless.
     */
    public final void removeWatermarkSticker() {
        if (collageView == null) return;

        WatermarkStickerDrawable sticker = collageView.getWatermarkSticker();
        if (sticker != null) {
            collageView.removeSticker(sticker);
            collageView.invalidate();
            onWatermarkChanged();
        }
    }

    /**
     * Updates both tutorial targets. The watermark tip follows the sticker's rect mapped through
     * the display matrix, or is cleared when there is no watermark; the share tip follows a square
     * at the start of the anchor. It does nothing unless the fragment is alive, the popup is
     * showing and the collage exists.
     */
    public final void positionTutorial(View anchor, ShareTutorialLayout layout) {
        if (Utils.isDead(this) || tutorialPopup == null || collageView == null) return;

        StickerDrawable stickerDrawable = collageView.getWatermarkSticker();
        if (stickerDrawable != null) {
            Matrix matrix = collageView.getDisplayMatrix(stickerDrawable.hasClip());
            RectF stickerRect = stickerDrawable.getRect();
            // mapRect changes the rect in place, taking it from sticker space into view
            // coordinates.
            matrix.mapRect(stickerRect);
            layout.watermarkTarget = layout.updateTarget(collageView, layout.watermarkTip,
                    stickerRect, layout.watermarkTarget);
        } else {
            layout.watermarkTarget = layout.updateTarget(null, layout.watermarkTip, null, null);
        }

        // Both sides of the square equal the anchor's height. For example, with a height of 100 px
        // and pad 8 px, the offset gives 4..104 by 0..100 and the inset gives 12..96 by 8..92.
        RectF rect = new RectF(0, 0, anchor.getHeight(), anchor.getHeight());
        int pad = Utils.dpToPx(4);
        rect.offset(pad / 2, 0);
        rect.inset(pad, pad);
        layout.shareTarget = layout.updateTarget(anchor, layout.shareTip, rect, layout.shareTarget);
        layout.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing the popup runs ShareFragment$10, which clears tutorialPopup.
        if (tutorialPopup != null) tutorialPopup.dismiss();
    }

    /**
     * Fades a new watermark in after a 500 ms delay, over 1200 ms, with the "scale" value going
     * from 2 to 1 and alpha from 0 to 1. The anticipate-overshoot interpolator pushes the values
     * past their ends, which ShareFragment$13 clamps for alpha.
     */
    private static void animateWatermarkIn(CollageView collageView, WatermarkStickerDrawable sticker) {
        if (collageView == null) {
            return;
        }

        PropertyValuesHolder angle = PropertyValuesHolder.ofFloat("scale", 2f, 1f);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);

        // Alpha 0 hides the sticker during the start delay, before the first update.
        sticker.setAlpha(0);
        ValueAnimator animator = ValueAnimator.ofPropertyValuesHolder(angle, alpha);
        animator.addUpdateListener(new ShareFragment$13(sticker));
        animator.addListener(new ShareFragment$14(sticker));
        animator.setInterpolator(new AnticipateOvershootInterpolator());
        animator.setStartDelay(500L);
        animator.setDuration(1200L);

        collageView.startAnimator(animator);
    }

    /**
     * Logs that a watermark dialog was shown, with wantWM true for the go-pro dialog and false for
     * the watch-video dialog, plus whether a rewarded ad is loaded. Hosts other than ShareActivity
     * are skipped.
     */
    public static void trackShare(Activity activity, boolean wantWM) {
        if (!(activity instanceof ShareActivity))
            return;

        ShareActivity shareActivity = (ShareActivity) activity;
        AnalyticsEvent.watermarkDialogShown(activity, shareActivity.mTemplate.legacyId,
                wantWM, shareActivity.videoAdsClient != null && shareActivity.videoAdsClient.isLoaded(),
                shareActivity.getResultUrl());
    }

    /**
     * Logs how a watermark dialog closed, using the reason string the dialog recorded.
     */
    public static void trackShareWithReason(Activity activity, boolean wantWM, String reason) {
        if (!(activity instanceof ShareActivity)) return;

        ShareActivity shareActivity = (ShareActivity) activity;
        AnalyticsEvent.watermarkDialogClosed(activity, shareActivity.mTemplate.legacyId, wantWM,
                reason, shareActivity.videoAdsClient != null && shareActivity.videoAdsClient.isLoaded(),
                shareActivity.getResultUrl());
    }


    @Override
    public void onResume() {
        super.onResume();

        // A watermark that is no longer removable, for example because the activity now reports it
        // removed, is taken off here.
        if (hasWatermarkSticker() && !isWatermarkRemovable(getActivity())) {
            removeWatermarkSticker();
        }

        if (videoPlayerHelper != null) {
            videoPlayerHelper.resume();
        }
        GlideUtils.resumeRequests(collageView);
    }

    @Override
    public void onPause() {
        // Playback pauses before the superclass pause and resumes in onResume; start and stop
        // follow onStart and onStop.
        if (videoPlayerHelper != null) {
            videoPlayerHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoPlayerHelper != null) {
            videoPlayerHelper.startIfEnabled();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoPlayerHelper != null) {
            videoPlayerHelper.stopIfEnabled();
        }
    }

    /**
     * Loads collage images for this fragment and reacts to each outcome. A failed result image
     * reports an error and closes the activity, a failed watermark falls back to the next entry in
     * watermarkStack, and a displayed watermark schedules the tip toast.
     */
    public static class ExtendedAsyncImageLoader extends SimpleAsyncImageLoader {

        final ShareFragment fragment;

        protected ExtendedAsyncImageLoader(final ShareFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final Context getContext() {
            // Returns the host activity, which is null once the fragment is detached.
            return this.fragment.getActivity();
        }

        @Override
        public final CollageView getCollageView() {
            return this.fragment.collageView;
        }

        @Override
        public final void onLoadFailed(Uri uri, StickerDrawable stickerDrawable, Exception e) {
            if (!Utils.isDead(this.fragment)) {
                Log.e(TAG, "ExtendedAsyncImageLoader", e);
                if (!(stickerDrawable instanceof WatermarkStickerDrawable)) {
                    Activity activity = this.fragment.getActivity();
                    if (activity instanceof ShareActivity) {
                        // the result image could not be loaded: report the error and close the screen
                        Double sessionId = ((ShareActivity) activity).getInputSessionId();
                        // A session id of null or -1 is skipped; otherwise a sticky
                        // ProcessingErrorEvent reports either missing external storage or an image
                        // that could not be opened.
                        if (sessionId != null && sessionId != -1d) {
                            EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, Utils.hasExternalStorage() ? new CouldNotOpenImageException() : new ExternalStorageAbsent()));
                        }

                        // The activity finishes whether or not the event was posted.
                        activity.finish();
                    }
                } else {
                    // The failed sticker is removed and the next stack entry, if any, is tried;
                    // with an empty stack the collage ends up without a watermark.
                    this.fragment.removeWatermarkSticker();
                    this.fragment.addWatermarkSticker();
                }
            }
        }

        @Override
        public final void onImageDisplayed(StickerDrawable stickerDrawable) {
            GlideUtils.resumeRequests(this.fragment.collageView);
            if (stickerDrawable instanceof WatermarkStickerDrawable) {
                if (!Utils.isDead(this.fragment)) {
                    if (this.fragment.isWatermarkRemovable(this.fragment.getActivity())) {
                        if (this.fragment.canShowWatermarkTip) {
                            // The tip waits 2000 ms, and a tap on the watermark cancels it.
                            this.fragment.collageView.postDelayed(this.fragment.watermarkTipRunnable, 2000L);
                        }
                    }
                }
            }
        }

        @Override
        public final Key getCacheKey(Uri uri) {
            // Cached images are keyed by the tracking info, so a different result gets a different
            // key; with no tracking info the key is null.
            return this.fragment.resultTrackingInfo == null ? null : new ObjectKey(this.fragment.resultTrackingInfo);
        }

        @Override
        public final int getDisplayIndex() {
            return 200;
        }
    }

    /**
     * Asks whether to watch a rewarded video to remove the watermark, and logs its showing and
     * dismissal with wantWM false. dismissReason starts as "out_tap", is replaced by the button,
     * Back press or pause that closed the dialog, and becomes null once logged.
     */
    public static class WatchVideoDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

        public static final String TAG = Utils.getTag(ShareFragment.WatchVideoDialogFragment.class);
        String dismissReason = "out_tap";

        /**
         * Always returns true. The dialog is added with commitAllowingStateLoss, so the commit
         * does not fail after state is saved.
         */
        public static boolean showWatchVideoDialog(FragmentActivity activity) {
            ShareFragment.trackShare(activity, false);
            ShareFragment.WatchVideoDialogFragment dialog = new WatchVideoDialogFragment();
            activity.getSupportFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            return true;
        }

        @Override
        public void onPause() {
            // A non-null reason means the dialog is still open and not yet logged, so a pause
            // closes it and logs "orientation_change".
            if (this.dismissReason != null) {
                this.dismissReason = "orientation_change";
                this.dismissAllowingStateLoss();
            }
            super.onPause();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.watermark_rewarded_title)
                    .setMessage(R.string.watermark_rewarded_text)
                    .setPositiveButton(R.string.watermark_rewarded_yes, this)
                    .setNegativeButton(R.string.watermark_rewarded_no, this)
                    .create();
            dialog.setOnKeyListener(new ShareFragment$WatchVideoDialogFragment$1(this));
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!Utils.isDead(this)) {
                FragmentActivity activity = this.getActivity();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        this.dismissReason = "yes";
                        VideoAdsClient client = activity instanceof ShareActivity ? ((ShareActivity) activity).videoAdsClient : null;
                        // The ad is shown only when it is loaded. The dialog closes in either
                        // case, and ShareFragment$6 handles the ad result.
                        if (client != null && client.isLoaded()) {
                            AnalyticsEvent.rewardedVideoShow(activity, ((ShareActivity) activity).mTemplate.legacyId, Settings.getAdMobShareVideoId(activity), ((ShareActivity) activity).getResultUrl());
                            client.showAd();
                        }

                        this.dismissAllowingStateLoss();
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        this.dismissReason = "no";
                        this.dismissAllowingStateLoss();
                    }
                }
            }
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (this.dismissReason != null) {
                // The AlertDialog's owner activity is used for logging when available, otherwise
                // getActivity. Clearing the reason afterwards limits logging to once per dialog.
                ShareFragment.trackShareWithReason(dialogInterface instanceof AlertDialog ? ((AlertDialog) dialogInterface).getOwnerActivity() : this.getActivity(), false, this.dismissReason);
                this.dismissReason = null;
            }
            super.onDismiss(dialogInterface);
        }
    }

    /**
     * Offers the pro upgrade after a watermark tap and logs with wantWM true. The "not now" button
     * can chain to WatchVideoDialogFragment when a rewarded ad is loaded.
     */
    public static class GoProDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

        public static final String TAG = Utils.getTag(ShareFragment.GoProDialogFragment.class);
        String dismissReason = "out_tap";

        public static boolean showGoProDialog(FragmentActivity activity) {
            // Returns false without logging for a dead activity, and ShareFragment$2 then skips
            // the pulse animation.
            if (Utils.isDead(activity)) return false;

            ShareFragment.trackShare(activity, true);

            ShareFragment.GoProDialogFragment dialog = new GoProDialogFragment();
            activity.getSupportFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();

            return true;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                    .setTitle(R.string.watermark_gopro_title)
                    .setMessage(R.string.watermark_gopro_text)
                    .setPositiveButton(R.string.watermark_gopro_go_pro, this)
                    .setNegativeButton(R.string.watermark_gopro_not_now, this)
                    .create();
            dialog.setOnKeyListener(new ShareFragment$GoProDialogFragment$1(this));
            return dialog;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!Utils.isDead(this)) {
                FragmentActivity activity = this.getActivity();
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        this.dismissReason = "yes";
                        // The pro banner opens only when the host is a BaseActivity.
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).openProBanner("watermark");
                        }
                        this.dismissAllowingStateLoss();
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        this.dismissReason = "no";
                        VideoAdsClient client = activity instanceof ShareActivity ? ((ShareActivity) activity).videoAdsClient : null;
                        // Without a loaded ad, "not now" only closes the dialog.
                        if (client != null && client.isLoaded()) {
                            ShareFragment.WatchVideoDialogFragment.showWatchVideoDialog(this.getActivity());
                        }
                        this.dismissAllowingStateLoss();
                    }
                }
            }
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (this.dismissReason != null) {
                // Logs once with wantWM true, using the same owner-activity choice as the
                // watch-video dialog.
                ShareFragment.trackShareWithReason(dialogInterface instanceof AlertDialog ? ((AlertDialog) dialogInterface).getOwnerActivity() : this.getActivity(), true, this.dismissReason);
                this.dismissReason = null;
            }
            super.onDismiss(dialogInterface);
        }
    }
}
