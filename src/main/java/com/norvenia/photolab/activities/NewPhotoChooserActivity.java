/*
 * Shows a template or composition preview in a collapsing app bar above a photo chooser pager, and
 * sends the chosen photos on to CropNRotateActivity. onCreate reads the template, picks one of two
 * layouts and sizes the preview. It starts the Glide loads for the large and small previews and
 * attaches or reuses the pager fragment, which calls back through onPhotosChosen. For
 * compositions, sticky EventBus events and fetchDocumentAndRun keep the like, repost and comment
 * counters and the menu in step with the server. Video preview playback follows onStart/onStop
 * when Utils.hasNougat is true and onResume/onPause otherwise, and the mute flag is one static
 * value.
 */
package com.norvenia.photolab.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.NewPhotoChooserActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.controls.PhotoChooser;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingCompositionLayout;
import com.norvenia.photolab.controls.coordinatorlayout.CollapsingImageLayout;
import com.norvenia.photolab.controls.coordinatorlayout.ComboActionPanelTransformer;
import com.norvenia.photolab.controls.tutorial.PhotoChooserMultiMoveTutorialLayout;
import com.norvenia.photolab.controls.tutorial.PhotoChooserStarTutorialLayout;
import com.norvenia.photolab.events.CommentsCountChangedEvent;
import com.norvenia.photolab.events.DescriptionChangedEvent;
import com.norvenia.photolab.events.NewRepostEvent;
import com.norvenia.photolab.events.RewardedEvent;
import com.norvenia.photolab.fragments.NationsWarningDialogFragment;
import com.norvenia.photolab.fragments.PhotoChooserImageFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.PhotoChooserWebTutorialDialogFragment;
import com.norvenia.photolab.fragments.ProCompositionFragment;
import com.norvenia.photolab.loaders.FeedLoader;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.VideoPlayerFactory;
import com.norvenia.photolab.utils.VideoProxy;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pl.droidsonroids.gif.GifDrawable;

import retrofit2.Callback;

/**
 * Implements the pager's client callbacks, so the pager fragment reports chosen photos here and
 * onPhotosChosen or onPhotosChosenWithViews opens the crop screen.
 */
public class NewPhotoChooserActivity extends UploaderSensitiveActivity
        implements PhotoChooserPagerFragment.PhotoChooserClient {
    public static final String TAG = Utils.getTag(NewPhotoChooserActivity.class);

    /**
     * One flag for the whole process, shared by every instance and not saved with instance state.
     * toggleSound flips it, and getVolume turns it into 1 or 0 for each new player.
     */
    private static boolean soundEnabled = false;

    /**
     * Set in onCreate from whether previewVideoUrl is non-empty. When false, startVideo and
     * setPreviewVisible do nothing and the video view is hidden.
     */
    @State
    public boolean hasVideo;
    /**
     * Read from the intent on a fresh start or from the saved bundle after recreation; onCreate
     * finishes the screen if it ends up null. A CompositionModel instance switches on the
     * counters, bookmarks, comments and the composition menu items.
     */
    TemplateModel template;

    AppBarLayout appBarLayout;
    CollapsingToolbarLayout collapsingToolbar;
    private ComboActionPanelTransformer comboActionPanelTransformer;
    /**
     * The collapsing toolbar's scroll flags as inflated. onResume sets them to 0 to pin the bar
     * and later restores them from here.
     */
    private int scrollFlags;
    /**
     * previewSize is the side of the large preview in pixels. Only one of moreHeight and
     * moreHeightOriginal is set, depending on the layout, and both are added into the collapsing
     * toolbar's height.
     */
    int previewSize, toolbarHeight, moreHeight;
    private Toolbar toolbar;
    private TextView repostView, commentView;
    CheckedTextView likeView;
    ImageView previewLarge;
    private SimpleExoPlayerView videoView;
    /**
     * Non-null exactly while a preview video is playing: startVideo returns early when it is set,
     * and stopVideo releases it and sets it back to null.
     */
    SimpleExoPlayer player = null;
    /**
     * Only filled with the original layout, so plain layouts never play video.
     */
    private String previewVideoUrl;
    /**
     * isPro holds only for compositions flagged as pro while Utils.isProLocked is true; it shows
     * the lock fragment and the rewarded-ad client.
     */
    boolean isComposition, isPro;
    /**
     * Kept from the sticky subscriber. Once it is set, the next onResume of a pro composition
     * reopens the screen unlocked.
     */
    private RewardedEvent rewardedEvent;

    /**
     * Boxed so that "not set" can be told apart. getSupportParentActivityIntent treats null like true and then
     * checks the intent extra.
     */
    @State
    protected Boolean mFromDeepLink;
    /**
     * mNoPermissions stops collapseToMiddle from moving the bar. mReturnedFromCrop is set after
     * the crop screen is launched and read once in onResume. mWithOriginalLayout chooses the
     * layout and is decided only on the first create.
     */
    @State
    boolean mNoPermissions, mReturnedFromCrop, mWithOriginalLayout;
    private int moreHeightOriginal;
    /**
     * On a playback error the player is released and the still preview comes back. The first
     * rendered frame hides the still image so the video shows through, and the other player states
     * are ignored.
     */
    private VideoPlayerFactory.PlayerEventsListener playerEventsListener = new VideoPlayerFactory.PlayerEventsListener() {

        @Override
        public void onError(ExoPlaybackException error) {
            stopVideo();
        }

        @Override
        public void onFirstFrame() {
            setPreviewVisible(false);
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onEnded() {
        }
    };
    /**
     * Title taps on multi-photo templates open the tutorial popup; showStarTutorial chooses which
     * one.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showStarTutorial();
        }
    };
    private LicensingHelper licensingHelper = null;
    public VideoAdsClient videoAdsClient;
    public AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * One listener shared by the like, repost and comment action views, so they are told apart
     * inside it.
     */
    private View.OnClickListener actionClickListener = new NewPhotoChooserActivity$28(this);
    /**
     * A 3-second fallback that opens the pager if the shared-element transition callback never
     * does. showPhotoChooserPager cancels it and sets it back to null.
     */
    Runnable lazyInitRunnable;
    /**
     * At most one tutorial popup at a time: showStarTutorial returns while this is set, and
     * onPopupDismissed clears it.
     */
    PopupWindow tutorialPopup;
    ViewVisibilitySwitcher viewVisibilitySwitcher;
    /**
     * Crop models passed in through createCropIntent. When non-empty, openCropActivity returns
     * results to the caller instead of simply starting the crop screen.
     */
    private CropNRotateModel[] cropModels;
    /**
     * Filled by the overridden setOnMenuItemClickListener instead of being passed to the
     * superclass. inflateToolbarMenu installs the screen's own handler through super.
     */
    Toolbar.OnMenuItemClickListener menuItemClickListener;
    CoordinatorLayout coordinatorLayout;

    /**
     * Chooses the portrait-only subclass when Utils.isPortraitOnly is true. The template id is
     * stored apart from the template so onCreate can log it if the template fails to unparcel.
     */
    public static Intent createIntent(Context context, TemplateModel template) {
        final Intent intent = new Intent(context, Utils.isPortraitOnly(context) ? NewPhotoChooserActivityPortrait.class : NewPhotoChooserActivity.class);
        intent.putExtra(Intent.EXTRA_TITLE, template.title);
        intent.putExtra(TemplateModel.EXTRA, template);
        intent.putExtra("log_template_id", template.id);
        return intent;
    }

    /**
     * With this flag, onCreate on Lollipop holds the pager back until the shared-element enter
     * transition or the 3-second fallback runs.
     */
    public static Intent createLazyIntent(Context context, TemplateModel template) {
        final Intent intent = createIntent(context, template);
        intent.putExtra("lazy_init_photo_chooser", true);
        return intent;
    }

    /**
     * The from_deep_link extra is what getSupportParentActivityIntent checks before it returns a
     * parent intent.
     */
    public static Intent createDeepLinkIntent(Context context, TemplateModel template) {
        final Intent intent = createIntent(context, template);
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    /**
     * Builds on the lazy intent. With the crop models attached, choosing photos that are all
     * results finishes straight away with those models as the result.
     */
    public static Intent createCropIntent(Context context, TemplateModel template, CropNRotateModel[] cropNRotateModels) {
        final Intent intent = createLazyIntent(context, template);
        intent.putExtra(CropNRotateModel.TAG, cropNRotateModels);
        return intent;
    }

    /**
     * The chooser on the photo chooser pager's current page, or null while there is no pager.
     */
    static PhotoChooser getPhotoChooser(NewPhotoChooserActivity activity) {
        final PhotoChooserPagerFragment pager = getPagerFragment(activity);
        return pager != null ? pager.getCurrentChooser() : null;
    }

    /**
     * True when the photo chooser pager used the back press (to close a selection).
     */
    static boolean isBackHandled(NewPhotoChooserActivity activity) {
        final PhotoChooserPagerFragment pager = getPagerFragment(activity);
        return pager != null && pager.handleBackPress();
    }

    /**
     * Looks the fragment up by tag. It returns null both when nothing is attached under the tag
     * and when another fragment type holds it.
     */
    private static PhotoChooserPagerFragment getPagerFragment(NewPhotoChooserActivity activity) {
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
        return fragment instanceof PhotoChooserPagerFragment ? (PhotoChooserPagerFragment) fragment : null;
    }

    /**
     * The tutorial popup was dismissed, so another one may be shown.
     */
    final void onPopupDismissed() {
        tutorialPopup = null;
    }

    /**
     * Run by the menu handler before any item is handled: a tutorial popup still shown is closed.
     */
    final void beforeMenuItemClick() {
        if (tutorialPopup != null) {
            tutorialPopup.dismiss();
        }
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Applies the current static flag to the given player; for example, with sound enabled the
     * volume becomes 1.
     */
    public static void applySoundVolume(SimpleExoPlayer player) {
        player.setVolume(getVolume());
    }

    public static float getVolume() {
        return soundEnabled ? 1f : 0f;
    }

    /**
     * Returns the new state, so the caller can update its icon from the return value: false
     * becomes true and later players get volume 1.
     */
    public static boolean toggleSound() {
        soundEnabled = !soundEnabled;
        return soundEnabled;
    }

    /**
     * onCreate sets mWithOriginalLayout before it calls super.onCreate and reads views only
     * afterwards, so the choice here matches the views it looks up.
     */
    @Override
    protected final int getContainerLayoutRes() {
        if (mWithOriginalLayout) {
            return R.layout.photo_chooser_new_composition_activity_content;
        } else {
            return R.layout.photo_chooser_activity_content;
        }
    }

    @Override
    protected final void onProVersionJustBought(boolean access, boolean paid, boolean activityStarted) {
        super.onProVersionJustBought(access, paid, activityStarted);
    }

    @Override
    public final CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    /**
     * The event is kept but not removed here; finish() clears the sticky RewardedEvent.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void handle(RewardedEvent rewardedEvent) {
        this.rewardedEvent = rewardedEvent;
    }

    /**
     * The sticky event is removed after delivery so it is not sent again on the next registration.
     * The counter changes only when the event's composition id matches the shown template.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void handle(NewRepostEvent event) {
        if (Utils.isDead((Activity) this))
            return;

        EventBus.getDefault().removeStickyEvent(event);
        if (template instanceof CompositionModel && template.id == event.compositionId) {
            ((CompositionModel) template).amountChildren = event.count;
            updateRepostCount();
        }
    }

    /**
     * Like the repost handler: the sticky event is removed, and the comment count updates only for
     * the same composition id.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void handle(CommentsCountChangedEvent event) {
        if (Utils.isDead((Activity) this))
            return;

        EventBus.getDefault().removeStickyEvent(event);
        if (template instanceof CompositionModel && template.id == event.compositionId) {
            ((CompositionModel) template).amountComments = event.count;
            updateCommentCount();
        }
    }

    /**
     * Does nothing when the description is unchanged. A new description whose parsed tags match
     * the old ones is only stored, while a change of tags recreates the activity to rebuild the
     * views that depend on the tags.
     */
    @Subscribe(
            threadMode = ThreadMode.MAIN,
            sticky = true
    )
    public void handle(DescriptionChangedEvent event) {
        if (Utils.isDead((Activity) this))
            return;

        EventBus.getDefault().removeStickyEvent(event);
        if (template instanceof CompositionModel && template.id == event.compositionId &&
                !Utils.equals(((CompositionModel) template).description, event.description)) {
            ArrayList<CompositionAPI.Tag> oldTags = ((CompositionModel) template).getDescriptionTags();
            ((CompositionModel) template).setDescription(event.description);
            if (!Utils.equals(oldTags, ((CompositionModel) template).getDescriptionTags())) {
                recreate();
            }
        }
    }

    /**
     * The view is copied to a local first. It stays null until inflateToolbarMenu binds the menu
     * action views, so calls made before that do nothing.
     */
    final void updateLikeCount() {
        CheckedTextView likeView = this.likeView;
        if (template instanceof CompositionModel && likeView != null) {
            likeView.setText(Utils.formatCount(getApplicationContext(), ((CompositionModel) template).likes));
            likeView.setChecked(((CompositionModel) template).meLiked);
            if (comboActionPanelTransformer != null) {
                comboActionPanelTransformer.applyProgress();
            }
        }
    }

    /**
     * Does nothing for plain templates or before the repost action view is bound.
     */
    final void updateRepostCount() {
        TextView repostView = this.repostView;
        if (template instanceof CompositionModel && repostView != null) {
            repostView.setText(Utils.formatCount(getApplicationContext(), ((CompositionModel) template).amountChildren));
        }
    }

    /**
     * Does nothing for plain templates or before the comment action view is bound.
     */
    final void updateCommentCount() {
        TextView commentView = this.commentView;
        if (template instanceof CompositionModel && commentView != null) {
            commentView.setText(Utils.formatCount(getApplicationContext(), ((CompositionModel) template).amountComments));
        }
    }

    /**
     * Needs previewSize to be set. For example, with both aspects 1, previewSize 500 and a screen
     * width of 800: 800/2 = 400, so unscaled = 400, (500-400)/500 = 0.2, and 14/0.8 gives a text
     * size of 17.5. On a 1080-wide screen, unscaled stays 500 and the result is 14.
     */
    final float computePreviewScale(Resources res) {
        final float originalAspect = Utils.validateScale(template.originalAspect);
        final float resultAspect = Utils.validateScale(template.resultAspect);
        DisplayMetrics displayMetrics = res.getDisplayMetrics();
        int sideSize = previewSize;
        int unscaledSideSize = Math.min(sideSize, (int) (displayMetrics.widthPixels / (originalAspect + resultAspect)));
        // Base text size of 14, scaled up by how much the preview is shrunk to fit the screen width
        return (14f / (1f - (float) (sideSize - unscaledSideSize) / sideSize));
    }

    @SuppressLint("RtlHardcoded")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The landscape resource boolean changes the preview sizing, which preview is shown first,
        // the transition target and whether the bar starts collapsed.
        final Resources resources = getResources();
        final boolean landscape = resources.getBoolean(R.bool.landscape);
        final Intent intent = getIntent();
        Utils.fixClassLoader(this, intent, savedInstanceState);
        // Stays -1 after recreation, because the id is read from the intent only on a fresh start;
        // it is used only for logging failures.
        long templateId = -1;
        // Unparcelling failures are logged and swallowed, so the template stays null and is
        // handled just below.
        try {
            if (savedInstanceState == null) {
                templateId = intent.getLongExtra("log_template_id", -1L);
                // Set only on a fresh start. After recreation it depends on the @State restore,
                // which is why getSupportParentActivityIntent also checks the intent.
                mFromDeepLink = intent.getBooleanExtra("from_deep_link", false);
                template = intent.getParcelableExtra(TemplateModel.EXTRA);
            } else {
                template = savedInstanceState.getParcelable(TemplateModel.EXTRA);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.log("getParcelable Template failed: id=" + templateId);
            AnalyticsUtils.logException(e, this);
        }
        // super.onCreate is still called before finish, because Android requires every
        // Activity.onCreate to reach the superclass.
        if (this.template == null) {
            Log.e(TAG, "Template is null!");
            AnalyticsUtils.log("savedInstanceState=" + (savedInstanceState == null ? "null" : savedInstanceState.toString()));
            AnalyticsUtils.log("fromDeepLink=" + mFromDeepLink);
            AnalyticsUtils.log("logTemplateId=" + templateId);
            AnalyticsUtils.logException(new NullPointerException("this.mTemplate = null"), this);
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // Read again from the intent on each create, so the crop models survive recreation without
        // being saved in state.
        if (intent.hasExtra(CropNRotateModel.TAG)) {
            cropModels = Utils.getTypedArray(intent.getExtras(), CropNRotateModel.TAG, CropNRotateModel[].class);
        }

        isComposition = template instanceof CompositionModel;
        isPro = isComposition && (template.isPro && Utils.isProLocked(this));

        // Decided only on the first create and restored after that, so the layout cannot change on
        // rotation. For example, a plain template with the original-style setting on and both
        // result and original URLs gets the original layout.
        if (savedInstanceState == null) {
            mWithOriginalLayout = isComposition
                    || (Settings.withOriginalTemplateStyle(this) && !Utils.isEmpty(template.resultUrl) && !Utils.isEmpty(template.originalUrl));
        }

        // Called only after mWithOriginalLayout is known, because getContainerLayoutRes reads it;
        // all view lookups come after this line.
        super.onCreate(savedInstanceState);
        if (template instanceof CompositionModel) {
            Utils.checkFeatureFlag();
        }

        // The lock fragment is added only when the fragment manager does not already hold one,
        // because after recreation the restored fragment would otherwise be duplicated.
        if (isPro) {
            findViewById(R.id.lock_pro_combo_content).setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            if (fm.findFragmentByTag(ProCompositionFragment.TAG) == null) {
                fm.beginTransaction().add(R.id.lock_pro_combo_content, ProCompositionFragment.newInstance(((CompositionModel) template)), ProCompositionFragment.TAG).commit();
            }

            videoAdsClient = new VideoAdsClient(this);
            // The reward posts the event that onResume sees: it reopens the screen with a copy of
            // the composition and finishes this one. Closing without a reward leaves the combo
            // locked.
            videoAdsClient.callback = new NewPhotoChooserActivity$3(this, template.legacyId, Settings.getAdMobShareVideoId(this));
        }

        setOnBackPressedListener(new NewPhotoChooserActivity$17(this));
        toolbarHeight = getToolbarHeight();
        appBarLayout = findViewById(R.id.app_bar_layout);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar_layout);
        // Saves the inflated scroll flags before onResume can overwrite them.
        scrollFlags = ((AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams()).getScrollFlags();
        toolbar = findViewById(R.id.action_toolbar);

        // The fixed dimension is kept for the plain layout; the original layout replaces it below
        // with a side computed from the screen.
        float defaultPreviewSize = resources.getDimensionPixelSize(R.dimen.photo_chooser_preview_side_size);
        View moreTextView = null;
        if (template instanceof CompositionModel) {
            if (!Utils.isEmpty(((CompositionModel) template).getDescriptionTags())) {
                Utils.checkFeatureFlag();
            }
        } else {
            // The more-photos line appears only when exactly one crop model came in, and its
            // height goes to the field that matches the layout.
            final boolean hasOneMorePhoto = (!Utils.isEmpty(cropModels) && cropModels.length == 1);
            if (hasOneMorePhoto) {
                final int moreTextViewSize = resources.getDimensionPixelOffset(R.dimen.photo_chooser_more_height);
                if (mWithOriginalLayout) {
                    moreHeightOriginal = moreTextViewSize;
                } else {
                    moreHeight = moreTextViewSize;
                }
                moreTextView = findViewById(R.id.more_photos_text);
                moreTextView.setVisibility(View.VISIBLE);
            }
        }

        final float resultAspect = Utils.validateScale(template.resultAspect);
        final float originalAspect = Utils.validateScale(template.originalAspect);

        // Sizes the side-by-side original and result previews so they fit the screen width and the
        // height left after the bars.
        if (mWithOriginalLayout) {
            final CollapsingCompositionLayout layout = (CollapsingCompositionLayout) collapsingToolbar;

            final int screenW;
            final int screenH;
            {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                screenW = displayMetrics.widthPixels;
                screenH = displayMetrics.heightPixels;
            }
            int toolbarsH = resources.getDimensionPixelOffset(R.dimen.status_bar_height)
                    + resources.getDimensionPixelOffset(R.dimen.toolbar_height)
                    + resources.getDimensionPixelOffset(R.dimen.photo_chooser_tabs_height);
            // Reserved height is status bar, toolbar, tabs, the more-photos line, 64dp for the
            // permissions banner when permissions are missing, and the selected-preview strip for
            // multi-photo templates.
            int reservedH = moreHeightOriginal + toolbarsH
                    + (!PermissionHelper.hasPermissions(this) ? Utils.dpToPx(64) : 0)
                    + (isMultiTemplate() ? resources.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size) : 0);
            Utils.checkFeatureFlag();
            int bottomPanelH = 0;
            layout.setBottomPanelHeight(bottomPanelH);
            float dividerWidth = layout.getDividerWidth();
            float widthSide = screenW;
            // Splits the width, minus half the divider, across both aspects. For example, with
            // screenW 1080, a divider of 8 and both aspects 1: (1080-4)/2 = 538.
            int unscaledSideSize = (int) ((widthSide - dividerWidth / 2f) / (originalAspect + resultAspect));
            // In portrait the cap is Integer.MAX_VALUE, so the limit is the free height. For
            // example, with screenH 2000 and reservedH 600: 1080/1400 ≈ 0.77, max(1, 0.77) = 1,
            // and sideSize = 1080.
            float sideSize = widthSide / Math.max(resultAspect,
                    widthSide / Math.min(landscape ? unscaledSideSize + reservedH : Integer.MAX_VALUE, screenH - reservedH));

            // In the example, 538 is taken first; then !(1080 < 538 + 0) is true, so
            // defaultPreviewSize becomes 1080.
            defaultPreviewSize = unscaledSideSize;
            if (!(sideSize > defaultPreviewSize) || !(sideSize < unscaledSideSize + bottomPanelH)) {
                defaultPreviewSize = sideSize;
            }
        }

        // Truncated to whole pixels; every later size calculation and Glide override uses this
        // value.
        previewSize = (int) defaultPreviewSize;

        previewLarge = findViewById(R.id.preview_large);
        final View firstView = findViewById(R.id.preview_large_frame);
        final CardView overlayButton = findViewById(R.id.preview_overlay_button);
        final ImageView smallImage = (ImageView) overlayButton.getChildAt(0);

        // Toggles between the large preview frame and the small overlay thumbnail. In landscape
        // the small one is shown from the start because the bar begins collapsed.
        final ViewVisibilitySwitcher viewVisibilitySwitcher = new ViewVisibilitySwitcher(firstView, overlayButton);
        this.viewVisibilitySwitcher = viewVisibilitySwitcher;
        if (landscape) {
            viewVisibilitySwitcher.setPrimaryVisible(false);
        }
        // The transition name goes on whichever view is visible first, the thumbnail in landscape
        // and the large frame otherwise, so the shared-element enter transition has a target.
        Utils.setTemplateTransitionName(landscape ? smallImage : firstView, template.id);

        final View collapsingTopBadges = firstView.findViewById(R.id.collapsing_top_badges_container);
        // The list exists only when top badges were bound, and every add to it below checks
        // hasTopBadges, so a null list is never used.
        final boolean hasTopBadges = Utils.bindBadges(collapsingTopBadges, template, true);
        final ArrayList<CollapsingView> overlayImages;
        if (hasTopBadges) {
            overlayImages = new ArrayList<>();
        } else {
            overlayImages = null;
        }

        if (mWithOriginalLayout) {
            final CollapsingCompositionLayout layout = (CollapsingCompositionLayout) collapsingToolbar;

            if (hasTopBadges) overlayImages.add(new CollapsingView(collapsingTopBadges));
            findViewById(R.id.collapsing_bottom_badges_container);
            Utils.checkFeatureFlag();
            if (repostView != null) {
                repostView.setOnClickListener(actionClickListener);
            }
            if (commentView != null) {
                commentView.setOnClickListener(actionClickListener);
            }
            if (likeView != null) {
                likeView.setOnClickListener(actionClickListener);
            }
            // The overlay animates only on a fresh create, with animations enabled and in
            // portrait.
            final boolean animateOverlay = savedInstanceState == null && Utils.isAnimationEnabled() && !landscape;

            layout.setImages(viewVisibilitySwitcher, findViewById(R.id.shadow_top),
                    firstView, findViewById(R.id.preview_original_frame),
                    overlayImages, defaultPreviewSize, resultAspect, originalAspect, animateOverlay, comboActionPanelTransformer);
            if (isPro) layout.setDisableOverlayPreview(true);
        } else {
            ((CollapsingImageLayout) collapsingToolbar).setImage(viewVisibilitySwitcher, firstView, defaultPreviewSize,
                    (template instanceof CompositionModel) ? ((CompositionModel) template).resultAspect : 1.0f,
                    moreTextView);
        }

        // Sets the collapsing toolbar's height to the preview plus the more-photos line plus the
        // toolbar. For example, 1080 + 0 + 0 + 147 gives 1227. The height is left alone when the
        // toolbar height is 0 or the layout has no params yet.
        final int toolbarHeight1 = toolbarHeight;
        final AppBarLayout lockedAppBar = landscape ? appBarLayout : null;
        {
            final CollapsingToolbarLayout target = collapsingToolbar;
            final int height = previewSize + moreHeightOriginal + moreHeight;

            final ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
            if (layoutParams != null && toolbarHeight1 != 0) {
                final int newHeight = height + Math.max(0, toolbarHeight1);

                if (layoutParams.height != newHeight) {
                    layoutParams.height = newHeight;
                    target.setLayoutParams(layoutParams);
                }

                // In landscape the bar is collapsed at once without animation, so the pager gets
                // the screen.
                if (lockedAppBar != null) {
                    lockedAppBar.setExpanded(false, false);
                }
            }
        }

        // In landscape the original layout hides the large frame; the thumbnail stands in for it.
        if (landscape && mWithOriginalLayout) {
            firstView.setVisibility(View.INVISIBLE);
        }

        // This preview URL feeds the large, small and GIF loads, and its file extension decides
        // whether it is decoded as a GIF.
        final String videoUrl = template.getPreviewUrl(this);
        final Uri videoUri = Utils.parseUri(videoUrl);
        previewVideoUrl = (mWithOriginalLayout) ?
                template.resultPreviewVideoUrl : null;
        videoView = findViewById(R.id.videoView);

        // Without a video URL, the video view is made invisible so the still image is all that
        // shows.
        hasVideo = !Utils.isEmpty(previewVideoUrl);
        if (!hasVideo && videoView != null)
            videoView.setVisibility(View.INVISIBLE);

        boolean gif = FileExtension.isGif(FileExtension.getExtensionFromUrl(videoUrl));

        // Passed to the preview load listener; when run, it starts the video.
        final Runnable onPreviewLoaded = new Runnable() {
            @Override
            public void run() {
                startVideo();
            }
        };

        final FrameLayout previewStub = findViewById(R.id.preview_large_stub);
        final TextView stubText = findViewById(R.id.preview_large_stub_text);
        final TextView stubLoadingText = findViewById(R.id.preview_loading_stub);
        // Loading-stub text in the original layout is scaled with the preview; see
        // computePreviewScale.
        if (mWithOriginalLayout) {
            stubLoadingText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.computePreviewScale(resources));
        }
        final View badgeContainer = overlayButton.findViewById(R.id.top_badges_container);
        // GIFs are decoded as GifDrawable so they keep animating, while other images load with
        // dontAnimate. Both loads are limited to the screen's shorter side by previewSize.
        if (gif) {
            Glide.with(this)
                    .as(GifDrawable.class)
                    .load(videoUri)
                    .dontTransform()
                    .apply(Utils.defaultGlideOptions())
                    .override(DisplayDimension.shorterSide, previewSize)
                    .listener(new NewPhotoChooserActivity$7(this, stubText, resources, previewStub, stubLoadingText, badgeContainer, onPreviewLoaded))
                    .into(previewLarge);
        } else {
            Glide.with(this)
                    .load(videoUri)
                    .apply(Utils.defaultGlideOptions())
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.shorterSide, previewSize)
                    .listener(new NewPhotoChooserActivity$7(this, stubText, resources, previewStub, stubLoadingText, badgeContainer, onPreviewLoaded))
                    .into(previewLarge);
        }

        if (hasTopBadges) overlayImages.add(new CollapsingView(badgeContainer));
        Utils.bindBadges(badgeContainer, template, false);

        // The thumbnail takes the pager's grid cell size and is resized only when its params
        // differ from that size.
        final int smallSize = PhotoChooserImageFragment.getCellSize(overlayButton);

        final ViewGroup.LayoutParams layoutParams = overlayButton.getLayoutParams();
        if (layoutParams != null && (
                (smallSize > 0 && layoutParams.width != smallSize) ||
                        layoutParams.height != smallSize)) {

            layoutParams.height = smallSize;
            layoutParams.width = smallSize;

            overlayButton.setLayoutParams(layoutParams);
        }

        // Cleared once the small thumbnail bitmap arrives (set again if a load fails). Until then
        // the offset listener never swaps the overlay button in, so an empty thumbnail is never
        // shown. The AtomicBoolean serves as a mutable flag shared with the listeners.
        final AtomicBoolean hasError = new AtomicBoolean(true);
        // Loads the same preview as a bitmap for the small overlay thumbnail, falling back to the
        // stub drawable on error. Its listener controls the hasError flag.
        RequestBuilder<Bitmap> smallImageRequest = Glide.with(this)
                .asBitmap()
                .load(videoUri)
                .error(R.drawable.ic_image_stub)
                .apply(Utils.defaultGlideOptions())
                .dontAnimate()
                .dontTransform()
                .override(DisplayDimension.shorterSide, previewSize)
                .listener(new NewPhotoChooserActivity$9(this, hasError));

        smallImageRequest.into(smallImage);

        overlayButton.setOnClickListener(new NewPhotoChooserActivity$10(this));

        // The pager container is made visible on the first offset change, so it appears only after
        // the bar has laid out.
        final View viewPager = findViewById(R.id.photo_chooser_pager_container);
        final int tabsHeight = resources.getDimensionPixelOffset(R.dimen.tabs_height);
        // For example, with previewSize 1080 and tabsHeight 120, an offset of -960 gives 120 ≤
        // 120, so the bar counts as collapsed and the large frame is hidden.
        final AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // Once the large preview scrolls under the tabs, the small overlay preview takes its place
                boolean collapsed = previewSize + verticalOffset <= tabsHeight;
                if (!hasError.get()) {
                    viewVisibilitySwitcher.setPrimaryVisible(!collapsed);
                }
                firstView.setVisibility(collapsed ? View.INVISIBLE : View.VISIBLE);
                if (viewPager.getVisibility() != View.VISIBLE) {
                    viewPager.setVisibility(View.VISIBLE);
                }
            }
        };

        appBarLayout.addOnOffsetChangedListener(offsetListener);
        if (mWithOriginalLayout) {
            // A tap on the large preview or on the video surface toggles playback: it starts a
            // player when there is none and releases it otherwise.
            final View.OnClickListener viewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (player == null) {
                        startVideo();
                    } else {
                        stopVideo();
                    }
                }
            };

            previewLarge.setOnClickListener(viewClickListener);
            if (hasVideo && videoView != null) {
                View view = videoView.findViewById(R.id.exo_content_frame);
                if (view != null)
                    view.setOnClickListener(viewClickListener);
            }

            // The animated placeholder has to be started explicitly, which happens right after the
            // request is built, so it animates while the original image loads.
            final AnimationDrawable animationDrawable = (AnimationDrawable) resources.getDrawable(R.drawable.rect_anim_placeholder);
            final Uri originalUri = Utils.parseUri(template.originalUrl);
            final TextView originalStub = findViewById(R.id.preview_original_stub);
            final ImageView originalImage = findViewById(R.id.preview_original);
            final TextView loadingView = findViewById(R.id.preview_original_loading_stub);

            // Same scaling as the result-side loading stub, so both halves use the same text size.
            loadingView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.computePreviewScale(resources));

            Glide.with(this)
                    .load(originalUri)
                    .apply(Utils.defaultGlideOptions())
                    .dontAnimate()
                    .dontTransform()
                    .override(DisplayDimension.shorterSide, previewSize)
                    .placeholder(animationDrawable)
                    .error(R.color.photo_chooser_multi_item_bg)
                    .listener((RequestListener) new NewPhotoChooserActivity$13(this, loadingView, originalStub, resources))
                    .into(originalImage);

            animationDrawable.start();

            // Portrait only. A fresh start waits 1.5 seconds before moving the bar to its middle
            // position, while a restore moves it on the next frame.
            if (!landscape) {
                if (savedInstanceState == null) {
                    appBarLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            collapseToMiddle();
                        }
                    }, 1500L);
                } else {
                    appBarLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            collapseToMiddle();
                        }
                    });
                }
            }
        }

        // The lazy path runs only on Lollipop, on a fresh start and with the lazy extra. It posts
        // the 3-second fallback, then hands the pager to the enter transition's listener, or shows
        // it at once when there is no transition.
        if (Utils.hasLollipop() && savedInstanceState == null && intent.getBooleanExtra("lazy_init_photo_chooser", false)) {
            lazyInitRunnable = new NewPhotoChooserActivity$19(this);

            appBarLayout.postDelayed(lazyInitRunnable, 3000);
            Transition transition = null;
            Window window = getWindow();
            if (window != null) {
                transition = window.getSharedElementEnterTransition();
            }

            if (transition != null) {
                transition.addListener(new NewPhotoChooserActivity$20(this));
            } else {
                showPhotoChooserPager();
            }
        } else {
            showPhotoChooserPager();
        }

        // Plain multi-photo templates get the help icon and a title tap that opens the tutorial.
        if (!isComposition && this.template.isMultiTemplate()) {
            setHelpIconVisible(true);
            setTitleClickListener(addClickListener);
        }

        // setupMenu binds the like, repost and comment views, so the counter updates after it have
        // views to fill.
        setupMenu();
        updateCommentCount();
        updateRepostCount();
        updateLikeCount();

        mNoPermissions = !PermissionHelper.hasPermissions(this);
        // Does nothing for plain templates. For compositions, the menu and counters are refreshed
        // once the fetched document has updated the model.
        fetchDocumentAndRun(new Runnable() {
            @Override
            public void run() {
                updateMenuItems();
                updateCommentCount();
                updateRepostCount();
                updateLikeCount();
            }
        });

        // The nations warning is skipped when crop models came in. On recreation only the callback
        // is attached again, because the dialog fragment is already restored.
        if (template.hasNationsWarning() && Utils.isEmpty(cropModels)) {
            final NationsWarningDialogFragment.Callback callback = new NationsWarningDialogFragment.Callback() {
                @Override
                public void onButtonClicked(int which) {
                    // The negative button (abort) closes the screen like a cancel.
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        finish();
                    } else if (!showWebTutorial()) {
                        showStarTutorial();
                    }
                }

                @Override
                public void onCancelled() {
                    finish();
                }
            };

            if (savedInstanceState == null) {
                NationsWarningDialogFragment.show(this, template.id, false, callback);
            } else {
                NationsWarningDialogFragment.setCallback(this, callback);
            }
        } else {
            showWebTutorial();
        }
    }

    /**
     * Because of the short-circuit order, showIfNeeded runs only for plain templates that have a
     * tutorial, and its result is returned.
     */
    final boolean showWebTutorial() {
        return !Utils.isEmpty(template.tutorial)
                && !isComposition
                && PhotoChooserWebTutorialDialogFragment.showIfNeeded(this, template.tutorial, template.legacyId);
    }

    /**
     * Moves the bar only when the app bar uses CustomBehavior, is fully expanded and permissions
     * are present. A user who has already scrolled is left alone.
     */
    final void collapseToMiddle() {
        if (!mWithOriginalLayout || Utils.isDead((Activity) this))
            return;

        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams()).getBehavior();
        if (!(behavior instanceof CustomBehavior)) return;
        CustomBehavior behavior1 = (CustomBehavior) behavior;
        if (behavior1.isExpanded() && !mNoPermissions) {
            behavior1.goMiddlePosition(coordinatorLayout, appBarLayout);
        }
    }

    /**
     * Can safely run more than once: it cancels the lazy fallback, adds the pager only when the
     * tag holds none, and replaces a fragment of another type.
     */
    final void showPhotoChooserPager() {
        if (Utils.isDead((Activity) this))
            return;

        if (lazyInitRunnable != null) {
            appBarLayout.removeCallbacks(lazyInitRunnable);
            lazyInitRunnable = null;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(PhotoChooserPagerFragment.TAG);
        if (!(fragment instanceof PhotoChooserPagerFragment)) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.add(R.id.photo_chooser_pager_container, PhotoChooserPagerFragment.newInstance(template, cropModels, this), PhotoChooserPagerFragment.TAG);
            // Allows state loss because this can run from delayed callbacks after
            // onSaveInstanceState has run.
            transaction.commitAllowingStateLoss();
        } else {
            ((PhotoChooserPagerFragment) fragment).client = this;
        }
    }

    /**
     * Clears the layout's hold time and lays it out again once the enter animation has finished.
     */
    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        if (collapsingToolbar != null && mWithOriginalLayout) {
            CollapsingCompositionLayout layout = (CollapsingCompositionLayout) collapsingToolbar;
            layout.holdUntilMillis = 0L;
            layout.updateLayout();
        }
    }

    /**
     * Saving the template lets onCreate restore it from the bundle without reading the intent
     * again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(TemplateModel.EXTRA, template);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Syncs the sound button and menu icon with the static flag, which another screen may have
        // toggled.
        if (template.hasSound) {
            View soundButton = findViewById(R.id.btn_sound_control);
            if (soundButton instanceof CheckableImageView) {
                ((CheckableImageView) soundButton).setChecked(soundEnabled);
            }
            Menu menu = getToolbarMenu();
            if (menu != null) {
                MenuItem soundItem = menu.findItem(R.id.sound_control);
                if (soundItem != null) {
                    soundItem.setIcon(soundEnabled ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
                }
            }
        }

        // startVideo returns early when a player exists, so this only creates a missing player.
        if (!Utils.hasNougat() || player == null) {
            startVideo();
        }

        // After a reward, the screen is reopened with a copy of the composition and closed. The
        // return skips the rest of the resume work, including ads and permission checks.
        if (isPro && template instanceof CompositionModel && rewardedEvent != null) {
            startActivity(createIntent(this, new CompositionModel((CompositionModel) template)));
            finish();
            return;
        }

        // Permissions are checked again on every resume, because the user may have granted them in
        // settings. The banner follows the result.
        final boolean hasPermissions = PermissionHelper.hasPermissions(this);
        mNoPermissions = !hasPermissions;
        findViewById(R.id.no_permissions_view).setVisibility(hasPermissions ? View.GONE : View.VISIBLE);
        findViewById(R.id.empty_view_button).setOnClickListener(new NewPhotoChooserActivity$21(this));

        {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
            // Flags of 0 pin the app bar open while permissions are missing on a non-pro screen;
            // otherwise the saved flags come back.
            params.setScrollFlags((!hasPermissions && !isPro) ? 0 : scrollFlags);
            collapsingToolbar.setLayoutParams(params);
        }

        if (videoAdsClient != null)
            videoAdsClient.resume(this);

        final Context applicationContext = getApplicationContext();
        collapsingToolbar.post(new NewPhotoChooserActivity$22(this, applicationContext));
        // Checks permissions again after 3 seconds, unless the activity is dead by then.
        collapsingToolbar.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.isDead((Activity) NewPhotoChooserActivity.this))
                    return;
                mNoPermissions = !PermissionHelper.hasPermissions(applicationContext);
            }
        }, 3000L);

        // Shows the multi-photo tutorial half a second after coming back from the crop screen,
        // only for plain multi-photo templates. The flag is cleared on every resume, so it is used
        // once.
        if (mReturnedFromCrop && !isComposition && template.isMultiTemplate() && PhotoChooserMultiMoveTutorialLayout.shouldShow(this))
            coordinatorLayout.postDelayed(new NewPhotoChooserActivity$23(this), 500);
        mReturnedFromCrop = false;
    }

    /**
     * Pauses ads and, on the onResume/onPause path, releases the player before the superclass
     * pause runs.
     */
    @Override
    public void onPause() {
        if (videoAdsClient != null)
            videoAdsClient.pause(this);

        if (!Utils.hasNougat())
            stopVideo();

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Utils.hasNougat())
            startVideo();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Utils.hasNougat())
            stopVideo();
    }

    /**
     * Does nothing unless a video can play. GONE removes the still preview so the video surface
     * shows.
     */
    final void setPreviewVisible(boolean visible) {
        if (hasVideo && videoView != null && previewLarge != null) {
            previewLarge.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The still preview is shown first so it covers the view until the first frame arrives. The
     * proxy URL is used when there is one, no player is made for an empty URI, and the volume
     * comes from the static flag.
     */
    private void startVideo() {
        if (player != null)
            return;
        if (hasVideo && videoView != null && previewLarge != null) {
            setPreviewVisible(true);
            String proxyUrl = VideoProxy.getProxyUrl(this, previewVideoUrl);
            Uri uri = Utils.parseUri(Utils.isEmpty(proxyUrl) ? previewVideoUrl : proxyUrl);
            if (!Utils.isEmptyUri(uri)) {
                videoView.setResizeMode(4);
                videoView.requestFocus(0);
                player = VideoPlayerFactory.create(this, videoView, uri, getVolume(), playerEventsListener);
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * The still preview is shown again before release so the view is never blank.
     */
    final void stopVideo() {
        if (player != null) {
            setPreviewVisible(true);
            player.release();
            player = null;
        }
    }

    /**
     * Global layout listeners are removed from the switcher only through observers that are still
     * alive, before super.onDestroy runs.
     */
    @Override
    public void onDestroy() {
        if (this.viewVisibilitySwitcher != null) {
            ViewVisibilitySwitcher switcher = this.viewVisibilitySwitcher;
            if (switcher.firstListenerAdded && switcher.firstObserver != null && switcher.firstObserver.isAlive()) {
                switcher.firstObserver.removeOnGlobalLayoutListener(switcher);
                switcher.firstListenerAdded = false;
            }
            if (switcher.secondListenerAdded && switcher.secondObserver != null && switcher.secondObserver.isAlive()) {
                switcher.secondObserver.removeOnGlobalLayoutListener(switcher);
                switcher.secondListenerAdded = false;
            }
        }
        super.onDestroy();
        if (licensingHelper != null) {
            licensingHelper = null;
        }
    }

    /**
     * Removes the sticky reward so a later instance does not receive this reward again.
     */
    @Override
    public void finish() {
        EventBus.getDefault().removeStickyEvent(RewardedEvent.class);
        super.finish();
    }

    /**
     * Safe to call before onCreate has set the template.
     */
    public final boolean isMultiTemplate() {
        return template != null && template.isMultiTemplate();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.w(TAG, "onActivityResult request:" + requestCode + " result:" + resultCode);

        if (!Utils.isDead((Activity) this)) {
            switch (requestCode) {
                // Result from a crop screen started with this request code by openCropActivity.
                // The crop models are forwarded to this screen's caller only when the result is OK
                // and has them.
                case 7684: {
                    if (resultCode == RESULT_OK && data != null && data.hasExtra(CropNRotateModel.TAG)) {
                        setResult(resultCode, data);
                        finish();
                    }
                    break;
                }
                case 51735: {
                    if (resultCode == RESULT_OK) {
                        // Reached after login started from toggleBookmark or the like. The feed is
                        // marked changed, the document is fetched again, and a pending like or
                        // bookmark is retried.
                        final CompositionLoginActivity.From from = data.getParcelableExtra(CompositionLoginActivity.From.EXTRA);
                        FeedLoader.notifyFeedChanged(this);
                        fetchDocumentAndRun(new NewPhotoChooserActivity$24(this, from, data));
                    }
                    break;
                }
            }
        }

        // The superclass sees every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing for plain templates. The fetched doc refreshes the composition's counters and
     * the runnable runs on success while the activity is alive. On failure the runnable is not
     * run and the error is shown.
     */
    void fetchDocumentAndRun(final Runnable runnable) {
        if (!(template instanceof CompositionModel))
            return;

        final long compositionId = this.template.id;
        final CompositionModel compositionModel = (CompositionModel) this.template;

        RestClient.getClient(this).fetchDoc(compositionId)
                .enqueue(new NewPhotoChooserActivity$25(this, this, compositionModel, runnable));
    }

    /**
     * The list must not be empty, since the first model supplies the hashed source URI for
     * analytics. Camera picks get no shared-element transition.
     */
    @Override
    public final void onPhotosChosen(List<CropNRotateModel> photoUris, String from, ImageView view, int sortCategory,
                                     String searchEngineCode, String searchEngineSubcode, String searchEngineTask) {
        CropNRotateModel oneModel = photoUris.get(0);
        AnalyticsEvent.photoSelected(this, template.legacyId, from, Utils.hashUri(oneModel.uriPair.source.uri),
                template instanceof CompositionModel ? AnalyticsEvent.PhotoSelectedFor.Composition : AnalyticsEvent.PhotoSelectedFor.Default, 0, sortCategory,
                searchEngineCode, searchEngineSubcode, searchEngineTask);

        Pair<View, String>[] options = new Pair[]{new Pair<>(view, getString(R.string.transition_image_name))};

        openCropActivity(photoUris, "camera".equals(from) ? null : options);
    }

    @Override
    @SafeVarargs
    public final void onPhotosChosenWithViews(List<CropNRotateModel> photoUris, Pair<View, String>... views) {
        openCropActivity(photoUris, views);
    }

    /**
     * Returns without launching when the activity is dead or was resumed recently. The resumeTime
     * set after each launch makes quick repeat taps hit that check.
     */
    @SafeVarargs
    private void openCropActivity(List<CropNRotateModel> photoUris, Pair<View, String>... views) {
        if (Utils.isDead((Activity) this) || wasResumedRecently())
            return;

        if (!Utils.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        // True when this screen was opened with crop models, so the crop screen's results go back
        // to the caller.
        final boolean moveToResult = !Utils.isEmpty(cropModels);

        try {
            final int cropModelsCount = photoUris.size();
            // This local array shadows the cropModels field and holds the new selection.
            final CropNRotateModel[] cropModels = photoUris.toArray(new CropNRotateModel[cropModelsCount]);
            if (moveToResult) {
                // An empty list also counts as all results and finishes with an empty array.
                boolean allResultsFound = true;

                for (CropNRotateModel model : photoUris) {
                    if (!model.isResult()) {
                        allResultsFound = false;
                        break;
                    }
                }

                if (allResultsFound) {
                    final Intent data = new Intent();
                    data.putExtra(CropNRotateModel.TAG, cropModels);
                    setResult(RESULT_OK, data);
                    this.resumeTime = SystemClock.elapsedRealtime();
                    finish();
                    return;
                }
            }
            // Launched for result only in the return-to-caller mode, so onActivityResult can pass
            // the models back.
            final Intent intent = CropNRotateActivity.createIntent(
                    this, super.getScaleFactor(), template, cropModelsCount, cropModels);
            this.resetSessionId();
            if (Utils.hasLollipop() && !Utils.isEmpty(views)) {
                final ActivityOptionsCompat opts = Utils.makeTransitionOptions(this, views);
                if (moveToResult) {
                    ActivityCompat.startActivityForResult(this, intent, 7684, opts.toBundle());
                } else {
                    ActivityCompat.startActivity(this, intent, opts.toBundle());
                }
            } else {
                // Without transition options, Glide's memory is trimmed before the crop screen
                // starts.
                Glide.get(this).onLowMemory();
                if (moveToResult) {
                    startActivityForResult(intent, 7684);
                } else {
                    startActivity(intent);
                }
            }
            mReturnedFromCrop = true;
            this.resumeTime = SystemClock.elapsedRealtime();
        } catch (Throwable e) {
            Log.e(TAG, "onImageSelected", e);
        }
    }

    /**
     * Returns a parent only when the intent carries from_deep_link and the restored flag is null
     * or true. For example, a normal launch returns null.
     */
    @Override
    public final Intent getSupportParentActivityIntent() {
        if (mFromDeepLink == null || mFromDeepLink.booleanValue()) {
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("from_deep_link", false)) {
                return super.getSupportParentActivityIntent();
            }
        }

        return null;
    }

    /**
     * Any exception thrown during touch dispatch is logged, and the event is reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable e) {
            e.printStackTrace();
            return true;
        }
    }

    final void setupMenu() {
        if (template instanceof CompositionModel) {
            Utils.checkFeatureFlag();
        }
        inflateToolbarMenu(R.menu.effect_photochooser);
    }

    /**
     * Binds the like, repost and comment action views to the shared listener and sets the sound
     * icon. The handler is installed through super because this class overrides
     * setOnMenuItemClickListener to only store it.
     */
    @Override
    public final void inflateToolbarMenu(int menuRes) {
        super.inflateToolbarMenu(menuRes);

        final Menu menu = getToolbarMenu();
        if (menu == null)
            return;

        MenuItem likeItem = menu.findItem(R.id.like);
        if (likeItem != null) {
            likeView = (CheckedTextView) likeItem.getActionView();
            likeView.setOnClickListener(actionClickListener);
        }

        MenuItem repostItem = menu.findItem(R.id.repost);
        if (repostItem != null) {
            repostView = (TextView) repostItem.getActionView();
            repostView.setOnClickListener(actionClickListener);
        }

        MenuItem commentItem = menu.findItem(R.id.comment);
        if (commentItem != null) {
            commentView = (TextView) commentItem.getActionView();
            commentView.setOnClickListener(actionClickListener);
        }

        MenuItem soundContainer = menu.findItem(R.id.sound_control);
        if (soundContainer != null && template.hasSound) {
            soundContainer.setIcon(soundEnabled ? R.drawable.ic_sound_on_white : R.drawable.ic_sound_off_white);
        }

        super.setOnMenuItemClickListener(new NewPhotoChooserActivity$26(this));

        updateMenuItems();
    }

    /**
     * Returns true only when a login screen was started. The pending bookmark is picked up in
     * onActivityResult with this request code. Plain templates and direct requests return false.
     */
    final boolean toggleBookmark(final boolean shouldTrack, final boolean fromCollection, final CompositionModel compositionModel) {
        if (!(template instanceof CompositionModel))
            return false;
        final long compositionId = template.id;
        // The current bookmark state decides the call: a bookmarked composition is unbookmarked,
        // otherwise it is bookmarked. The analytics label follows the same rule, with login taking
        // precedence.
        final boolean unstar = ((CompositionModel) template).meBookmarked;
        final Context applicationContext = getApplicationContext();
        final boolean needLogin = !UserToken.hasToken(applicationContext);
        if (shouldTrack) {
            if (fromCollection) {
                AnalyticsEvent.trackEvent(applicationContext, "add_to_collection", "photo_chooser", needLogin ? "login" : unstar ? "remove" : "add", Long.toString(compositionId),
                        !needLogin ? Integer.toString(Profile.getUserId(applicationContext)) : null, null, null);
            } else {
                AnalyticsEvent.trackAction(this, needLogin ? "login" : unstar ? "remove_from_favourites" : "add_to_favourites",
                        "photo_chooser_more", "photo_chooser", Long.toString(compositionId), (!needLogin) ? Integer.toString(Profile.getUserId(applicationContext)) : null);
            }
        }
        if (needLogin) {
            startActivityForResult(
                    CompositionLoginActivity.createIntent(this, CompositionLoginActivity.From.Bookmark, compositionId, !fromCollection),
                    51735);
            return true;
        }
        Callback<Void> callback = new NewPhotoChooserActivity$27(this, applicationContext, compositionModel, unstar, compositionId);
        if (unstar) {
            RestClient.getClient(applicationContext).unbookmark(compositionId).enqueue(callback);
        } else {
            RestClient.getClient(applicationContext).bookmark(compositionId).enqueue(callback);
        }
        return false;
    }

    /**
     * Stores the listener rather than attaching it to the toolbar.
     */
    @Override
    public final void setOnMenuItemClickListener(Toolbar.OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /**
     * Only shows items and never hides them, apart from the sound item, which follows hasSound.
     * Delete and info appear only for the owner, and the star icons reflect the bookmark state.
     */
    public final void updateMenuItems() {
        final Menu menu = getToolbarMenu();
        if (menu == null)
            return;

        if (template instanceof CompositionModel) {
            {
                MenuItem item = menu.findItem(R.id.more);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.like);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.repost);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.comment);
                if (item != null && !item.isVisible()) {
                    item.setVisible(true);
                }
            }
            {
                if (((CompositionModel) template).meOwner) {
                    MenuItem item = menu.findItem(R.id.delete);
                    if (item != null && !item.isVisible()) {
                        item.setVisible(true);
                    }
                }
            }

            {
                if (((CompositionModel) template).meOwner) {
                    MenuItem item = menu.findItem(R.id.info);
                    if (item != null && !item.isVisible()) {
                        item.setVisible(true);
                    }
                }
            }

            {
                MenuItem item = menu.findItem(R.id.sound_control);
                if (item != null && item.isVisible() != template.hasSound) {
                    item.setVisible(template.hasSound);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.star);
                if (item != null && template instanceof CompositionModel) {
                    item.setIcon(((CompositionModel) template).meBookmarked ? R.drawable.ic_add_to_collection_pressed : R.drawable.ic_add_to_collection_normal);
                }
            }

            {
                MenuItem item = menu.findItem(R.id.more_star);
                if (item != null && template instanceof CompositionModel) {
                    item.setIcon(((CompositionModel) template).meBookmarked ? R.drawable.ic_add_to_collection_pressed_gray : R.drawable.ic_add_to_collection_normal_gray);
                    item.setTitle(((CompositionModel) template).meBookmarked ? R.string.remove_from_favorites : R.string.menu_add_to_favs);
                }
            }
        }
    }

    /**
     * Layout correction is turned off before the exit transition so the preview is not resized
     * while it animates back.
     */
    @Override
    public void finishAfterTransition() {
        if (collapsingToolbar != null && mWithOriginalLayout) {
            CollapsingCompositionLayout layout = (CollapsingCompositionLayout) collapsingToolbar;
            layout.setDisableCorrection(true);
        }

        super.finishAfterTransition();
    }

    @Override
    public final double getScaleFactor() {
        return super.getScaleFactor();
    }

    @Override
    public final boolean isLoading() {
        return true;
    }

    @Override
    protected final int getBaseContentLayoutRes() {
        return 0;
    }

    /**
     * Clears the permission block so that collapseToMiddle is allowed to move the bar.
     */
    @Override
    public final void hideProgress() {
        mNoPermissions = false;
        collapseToMiddle();
    }

    /**
     * Compositions not owned by the user get the star tutorial. Otherwise, multi-photo templates
     * get the move tutorial, an owned multi-photo composition included. Anything else shows
     * nothing and sets no dismiss listener.
     */
    public final void showStarTutorial() {
        if (tutorialPopup != null)
            return;

        if (template instanceof CompositionModel && !((CompositionModel) template).meOwner) {
            PhotoChooserStarTutorialLayout view = new PhotoChooserStarTutorialLayout(this);
            tutorialPopup = PhotoChooserStarTutorialLayout.show(view, coordinatorLayout);
        } else if (template.isMultiTemplate()) {
            final PhotoChooserMultiMoveTutorialLayout view = new PhotoChooserMultiMoveTutorialLayout(this, coordinatorLayout);
            tutorialPopup = PhotoChooserMultiMoveTutorialLayout.show(view, coordinatorLayout);
        }

        if (this.tutorialPopup == null)
            return;

        this.tutorialPopup.setOnDismissListener(new NewPhotoChooserActivity$29(this));
    }

    @Override
    public final CoordinatorLayout getSnackbarParentView() {
        return coordinatorLayout;
    }

    @Override
    public final androidx.appcompat.widget.Toolbar getToolbar() {
        return toolbar;
    }
}
