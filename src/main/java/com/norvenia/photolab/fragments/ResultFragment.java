/*
 * Fragment that shows a processed result in the sticker collage editor and offers follow-up
 * post-processing from an add menu. onCreateView reads the arguments that newInstance built.
 * onViewCreated then wires the video player, the add menu, template text stickers, the long-press
 * source overlay and a loader that reports which post-processing kinds are available. The loader
 * result rewrites mHasPostprocessingMap, which decides both whether the add menu is offered and
 * which variant it uses. updateImage swaps the result in place and rebuilds the video view and
 * player when the URI or media type changes. The toolbar title, icons and the download and share
 * items are driven through the hosting ResultActivity.
 */
package com.norvenia.photolab.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ConstructorActivity;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.events.ProcessingErrorEvent;
import com.norvenia.photolab.exceptions.CouldNotOpenImageException;
import com.norvenia.photolab.exceptions.ExternalStorageAbsent;
import com.norvenia.photolab.loaders.PostprocessingCheckerLoader;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Postprocessing;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoPlayerHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.editor.EditPanel;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.editor.PlusEditor;
import com.norvenia.stickers.editor.Popups;
import com.norvenia.stickers.fragments.AbsEditorFragment;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;

import icepick.State;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.signature.ObjectKey;

public class ResultFragment extends AbsEditorFragment implements LoaderManager.LoaderCallbacks<Pair<Cursor, Set<Postprocessing.Kind>>>, PlusEditor.OnTextAddRemovedListener {
    public static final String TAG = Utils.getTag(ResultFragment.class);
    /**
     * Shared by all instances: the activity task id that last triggered the first-launch popups,
     * so they appear at most once per task; -1 means no task yet.
     */
    public static int lastTaskId = -1;

    /**
     * Crop settings of the source photos; the long-press overlay is built only when there is
     * exactly one.
     */
    private CropNRotateModel[] cropModels;
    protected CollageView collageView2;
    protected TemplateModel template;
    protected boolean isVideo;
    private boolean isAnimated;
    private Uri imageUri;
    private ViewGroup collageViewContainer;
    private View shadow;
    private View bottomPanel;
    /**
     * Bottom margin given to the collage container while at least one sticker exists; otherwise
     * the margin is 0.
     */
    private int editPanelSmallHeight;
    /**
     * Face-detection result from the arguments, passed to the settings lookup and to the
     * post-processing loader.
     */
    private int faceFound;

    /**
     * True when template text stickers were restored and can be edited; ResultFragment$10 reads it
     * before showing the tip.
     */
    boolean showTextHint;
    /**
     * Set in onViewCreated when this view is the first one created in a new task; it gates the
     * delayed popups in onResume.
     */
    boolean firstLaunchInTask;
    /**
     * Overrides the tracking string stored in the arguments, and also serves as the image cache
     * key in ExtendedAsyncImageLoader.
     */
    String trackingInfo;
    private EditPanel.EditorToolbar editorToolbar;
    Popups popups;
    private VideoPlayerHelper videoPlayerHelper;

    @State
    float mVolume;

    /**
     * Loader id; onLoadFinished ignores any loader that does not carry it.
     */
    public final int loaderId = 1072204570;

    /**
     * Set right after a text sticker is added, so that the next length change is not logged.
     */
    private boolean skipNextAnalytics = false;

    @State
    protected HashMap<Postprocessing.Kind, Boolean> mHasPostprocessingMap = new HashMap<>();

    @State
    protected boolean mResultScreenShown = false;


    private final Toolbar.OnMenuItemClickListener menuItemClickListener = new ResultFragment$1(this);

    private final MenuPresenter.Callback menuCallback = new ResultFragment$2(this);

    /**
     * Packs the creation data into a Bundle for newInstance. The collage bundle is left out when
     * the image is a video and video editing is not supported, so the fragment then starts without
     * a saved collage.
     */
    protected static Bundle buildArguments(double sessionId, TemplateModel template, Uri imageUri, String trackingInfo,
                                           Bundle collageBundle, int faceFound, AdType adType, CropNRotateModel[] cropModels) {
        Bundle args = new Bundle();

        args.putDouble("session_id", sessionId);
        args.putParcelable(TemplateModel.EXTRA, template);
        args.putParcelable("EXTRA_IMAGE_URI", imageUri);
        args.putString("result_tracking_info", trackingInfo);
        args.putInt("result_face_found", faceFound);
        args.putParcelable(AdType.EXTRA, adType);
        args.putParcelableArray(CropNRotateModel.TAG, cropModels);
        args.putParcelable("EXTRA_COLLAGE", collageBundle);
        if (collageBundle != null && FileExtension.isVideo(FileExtension.getExtension(imageUri)) && !Utils.canEditVideo()) {
            args.remove("EXTRA_COLLAGE");
        }

        return args;
    }

    public static ResultFragment newInstance(double sessionId, TemplateModel template, Uri imageUri, String trackingInfo,
                                             Bundle collageBundle, int faceFound, AdType adType, CropNRotateModel[] cropModels) {
        final ResultFragment instance = new ResultFragment();

        instance.setArguments(buildArguments(sessionId, template, imageUri, trackingInfo, collageBundle, faceFound, adType, cropModels));

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read here, before the superclass builds the view, so the template, URI and
        // media flags are ready for onViewCreated.
        Bundle arguments = getArguments();

        template = arguments.getParcelable(TemplateModel.EXTRA);
        trackingInfo = arguments.getString("result_tracking_info");
        faceFound = arguments.getInt("result_face_found");
        imageUri = arguments.getParcelable("EXTRA_IMAGE_URI");
        String ext = FileExtension.getExtension(imageUri);
        isVideo = FileExtension.isVideo(ext);
        // Videos count as animated, so for example a GIF or an MP4 both disable the add menu
        // through isAddMenuDisabled.
        isAnimated = isVideo || FileExtension.isAnimatedImage(ext);
        cropModels = Utils.getParcelableArray(arguments, CropNRotateModel.TAG, CropNRotateModel[].class);

        editor.textListener = this;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Activity activity = getActivity();
        this.showTextHint = false;

        // Only on a fresh start: after a restore, the map comes back from the saved state instead.
        if (savedInstanceState == null) {
            initPostprocessingMap(mHasPostprocessingMap);

            for (Postprocessing.Kind kind : mHasPostprocessingMap.keySet()) {
                // A kind is enabled when the settings list at least one tab for it for this face
                // count, for example EFFECTS with two tabs gives true.
                mHasPostprocessingMap.put(kind, !Utils.isEmpty(Settings.getPostprocessingTabs(activity, kind, faceFound)));
            }
        }

        collageViewContainer = view.findViewById(R.id.collageViewContainer);
        editPanelSmallHeight = getResources().getDimensionPixelOffset(R.dimen.stckr_edit_panel_small_height);
        shadow = view.findViewById(R.id.shadow);
        bottomPanel = view.findViewById(R.id.bottom_panel);

        if (isVideo) {
            // Inserted at index 0, before the container's other children, so the video preview is
            // drawn beneath them.
            collageViewContainer.addView(getLayoutInflater().inflate(R.layout.hidden_video_preview, collageViewContainer, false), 0);
        }

        // Stored separately from the inherited collageView field; the helper classes and the rest
        // of this file use this field.
        collageView2 = collageView;

        if (isVideo) {
            SimpleExoPlayerView videoView = collageViewContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoPlayerHelper = new VideoPlayerHelper(activity, videoView, imageUri, mVolume, new ResultFragment$3(this));
        }

        popups = editor.popups;
        updateMenu();

        firstLaunchInTask = false;

        // Editing is offered only inside ResultActivity or ConstructorActivity, and for video only
        // when video can be edited. In every other case stickers and zoom are turned off and the
        // shadow, plus control and bottom panel are hidden.
        if (activity instanceof ResultActivity || activity instanceof ConstructorActivity) {
            if (!isVideo || Utils.canEditVideo()) {
                // Zoom is turned off for video.
                collageView2.setSupportZoom(!isVideo);

                // For example, with lastTaskId -1 and task 7, this launch is marked first and
                // lastTaskId becomes 7, so a later result in task 7 is not marked.
                if (!isAddMenuDisabled() && savedInstanceState == null) {
                    final int taskId = activity.getTaskId();
                    if (taskId != lastTaskId) {
                        firstLaunchInTask = true;
                        lastTaskId = taskId;
                    }
                }

                Window window = activity.getWindow();
                if (window != null) {
                    // Keeps the soft keyboard from resizing or panning the window while text
                    // stickers are edited.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
            } else {
                collageView2.setStickersEnabled(false);
                collageView2.setSupportZoom(false);
                if (shadow != null) {
                    shadow.setVisibility(View.GONE);
                }

                PlusControl main = editor.plusControl;
                if (main != null) {
                    main.setVisibility(View.GONE);
                }

                if (bottomPanel != null) {
                    bottomPanel.setVisibility(View.GONE);
                }
            }
        } else {
            collageView2.setStickersEnabled(false);
            collageView2.setSupportZoom(false);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }

            PlusControl main = editor.plusControl;
            if (main != null) {
                main.setVisibility(View.GONE);
            }

            if (bottomPanel != null) {
                bottomPanel.setVisibility(View.GONE);
            }
        }

        // Template text is applied only on a fresh start with no saved collage; otherwise the
        // restored collage already holds the stickers.
        if (savedInstanceState == null && getArguments().getBundle("EXTRA_COLLAGE") == null
                && template instanceof CompositionModel && ((CompositionModel) template).hasTextModels()) {
            collageView2.restoreStickers(((CompositionModel) template).textModels);
            AnalyticsEvent.logTemplateTextApplied(activity, template.getAnalyticId(), ((CompositionModel) template).templateModels.size());

            if (collageView2.getStickersCount() > 0) {
                // The tip is not shown in ProBannerResultFragment or when the video cannot be
                // edited.
                this.showTextHint = !(this instanceof ProBannerResultFragment) && (!isVideo || Utils.canEditVideo());
            }
        }

        // A single cropped source photo is shown over the result while the collage is long-pressed
        if (!Utils.isEmpty(cropModels) && cropModels.length == 1) {
            final ImageView extra = view.findViewById(R.id.image_collage_overlay);
            final CropNRotateModel cropModel = cropModels[0];
            // Prefers the cached copy of the source and falls back to the original URI when there
            // is no cached one.
            final Uri uri = Utils.isEmptyUri(cropModel.uriPair.cache) ? cropModel.uriPair.source.uri : cropModel.uriPair.cache;
            int size = SimpleAsyncImageLoader.getImageSize(activity);
            // The bitmap is cropped with the photo's own crop and rotation, scaled down (never up)
            // to fit the loader's image size, and kept out of the disk cache.
            Glide.with(this)
                    .asBitmap()
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .apply(Utils.getGlideOption(activity))
                    .transform(new Crop(cropModel.cropNRotate, false), new FitCenterOnlyDownscale())
                    .override(size)
                    .into(extra);

            collageView2.setOnLongClickListener(new ResultFragment$4(this, extra));

            collageView2.setOnTouchListener(new ResultFragment$5(this, extra));
        }

        // Runs after the views are laid out, so the margin reflects the stickers restored above.
        collageView2.post(new ResultFragment$6(this));

        // Starts the post-processing check; its result arrives in onLoadFinished.
        getLoaderManager().initLoader(loaderId, null, this);
    }

    /**
     * Replaces the shown result without recreating the fragment. The tracking info and collage are
     * updated even when the view is gone, so a later view picks them up.
     */
    public final void updateImage(Uri imageUri, Bundle collageBundle, String trackingInfo) {
        this.trackingInfo = trackingInfo;
        super.setImageAndCollage(imageUri, collageBundle);
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString("result_tracking_info", trackingInfo);
        }

        if (com.norvenia.stickers.utils.Utils.isDead(this) || collageView2 == null) {
            return;
        }

        // A player is rebuilt only for a new URI; the same video passed again keeps its current
        // player.
        final boolean changed = !Utils.areEqual(imageUri, this.imageUri);
        final boolean oldIsVideo = this.isVideo;
        this.imageUri = imageUri;

        String ext = FileExtension.getExtension(this.imageUri);
        this.isVideo = FileExtension.isVideo(ext);
        this.isAnimated = isVideo || FileExtension.isAnimatedImage(ext);

        // The old player is stopped before a new one can replace it or before the video view is
        // removed.
        if (videoPlayerHelper != null && changed) {
            videoPlayerHelper.stop();
            videoPlayerHelper = null;
        }

        // The preview view is added or removed only when the media type flips between video and
        // image.
        if (isVideo && !oldIsVideo) {
            collageViewContainer.addView(getLayoutInflater().inflate(R.layout.hidden_video_preview, collageViewContainer, false), 0);
        } else if (oldIsVideo && !isVideo) {
            SimpleExoPlayerView videoView = collageViewContainer.findViewById(R.id.videoView);
            collageViewContainer.removeView(videoView);
        }

        final Activity activity = getActivity();
        if (isVideo && changed) {
            SimpleExoPlayerView videoView = collageViewContainer.findViewById(R.id.videoView);
            videoView.setVisibility(View.VISIBLE);
            videoPlayerHelper = new VideoPlayerHelper(activity, videoView, this.imageUri, mVolume, new ResultFragment$8(this));
            // Started at once only while resumed; otherwise onResume or onStart starts it.
            if(resumed) {
                videoPlayerHelper.start();
            }
        }

        updateMenu();

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        // Unlike onViewCreated, this path does not check the host activity type, and it always
        // shows the bottom panel.
        boolean show = !isVideo || Utils.canEditVideo();
        collageView2.setSupportZoom(!isVideo);
        collageView2.setStickersEnabled(show);
        if (shadow != null) {
            shadow.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        PlusControl main = editor.plusControl;
        if (main != null) {
            main.setMainPlusImage();
            main.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        if (bottomPanel != null) {
            bottomPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the map with EFFECTS and GIF set to false. Kinds missing from the map, such as
     * CONSTRUCTOR here, count as disabled unless a subclass adds them.
     */
    protected void initPostprocessingMap(HashMap<Postprocessing.Kind, Boolean> map) {
        map.put(Postprocessing.Kind.EFFECTS, false);
        map.put(Postprocessing.Kind.GIF, false);
    }

    private boolean isPostprocessingEnabled(Postprocessing.Kind kind) {
        final Boolean result = mHasPostprocessingMap.get(kind);
        // A missing key or a null value counts as disabled.
        return result != null && result;
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        updateBottomMargin();
    }

    /**
     * Gives the collage container the small edit-panel height as its bottom margin when any
     * sticker exists, and 0 otherwise.
     */
    protected void updateBottomMargin() {
        int bottomMargin = 0;

        if (collageView2.getStickersCount() > 0) {
            bottomMargin = editPanelSmallHeight;
        }

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) collageViewContainer.getLayoutParams();
        // The layout is touched only when the margin actually changes, and the layout change is
        // prepared before the new params are set.
        if (bottomMargin != lp.bottomMargin) {
            Utils.prepareLayoutChange(collageView2);
            lp.bottomMargin = bottomMargin;
            collageViewContainer.setLayoutParams(lp);
        }
    }

    /**
     * Picks the add menu from the availability flags. With GIF off or animation not allowed, the
     * neuro-only menu is used. With GIF on and EFFECTS off, the animate-only menu is used. With
     * both on, the full menu is used. When the add menu is disabled, the popups are hidden
     * instead.
     */
    private void updateMenu() {

        if (popups == null) {
            return;
        }

        if (isAddMenuDisabled()) {
            popups.hide();
        } else {
            popups.inflateMenu(!isPostprocessingEnabled(Postprocessing.Kind.GIF) || !isAnimateAllowed() ?
                    R.menu.result_add_actions_neuro_only :
                    (!isPostprocessingEnabled(Postprocessing.Kind.EFFECTS) ?
                            R.menu.result_add_actions_animate_only :
                            R.menu.result_add_actions)
            );
        }
    }

    protected boolean isAnimateAllowed() {
        return true;
    }

    /**
     * True for animated or video results, or when neither EFFECTS nor CONSTRUCTOR is available and
     * GIF is unavailable or not allowed. For example, a still image with only GIF available keeps
     * the menu enabled.
     */
    public boolean isAddMenuDisabled() {
        return isAnimated
                || ((!isPostprocessingEnabled(Postprocessing.Kind.EFFECTS) &&
                !isPostprocessingEnabled(Postprocessing.Kind.CONSTRUCTOR))
                && (!isPostprocessingEnabled(Postprocessing.Kind.GIF) ||
                !isAnimateAllowed()));
    }

    @Override
    public final void onTextAddCancelled() {
        Context context = getContext();

        if (context != null) {
            AnalyticsHelper.logTextAddClosed(context, template.legacyId);
        }
    }

    @Override
    public final void onTextAddedOrRemoved() {
        Context context = getContext();

        if (context != null) {
            AnalyticsEvent.logTextStickerRemoved(context, template.legacyId);
        }
    }

    @Override
    public void onControlClick(int controlId) {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }

        // The add_neuro and add_gif controls start post-processing as EFFECTS or GIF. Every other
        // control goes to the superclass.
        if (controlId == R.id.add_neuro || controlId == R.id.add_gif) {
            onPostprocessingSelected(controlId == R.id.add_gif ? Postprocessing.Kind.GIF : Postprocessing.Kind.EFFECTS);
        } else {
            super.onControlClick(controlId);
        }
    }

    /**
     * Logs the click with a COMBO source for composition templates and FX otherwise, then asks the
     * activity to start post-processing. Hosts other than ResultActivity are ignored.
     */
    protected void onPostprocessingSelected(Postprocessing.Kind kind) {
        Activity activity = getActivity();
        if (activity instanceof ResultActivity) {
            AnalyticsEvent.logPostprocessingClick(activity, template.legacyId, kind.name().toLowerCase(Locale.US),
                    getTrackingInfo(), (template instanceof CompositionModel) ? AnalyticsEvent.PostprocessingSourceType.COMBO : AnalyticsEvent.PostprocessingSourceType.FX);
            ((ResultActivity) activity).startPostprocessing(kind);
        }

    }

    @Override
    public final void onTextStickerAdded() {
        // Adding a text sticker also reports a length change; this flag makes onTextLengthChanged
        // skip logging that one.
        skipNextAnalytics = true;
    }

    @Override
    public final void onTextLengthChanged(int length) {
        if (!skipNextAnalytics) {
            Context context = getContext();
            if (context != null) {
                AnalyticsEvent.logTextLengthChanged(context, template.legacyId, length);
            }
        }
        // The flag is cleared after every change, so only the change right after an add is
        // skipped.
        skipNextAnalytics = false;
    }

    @Override
    public final void onTextStickerDeselected() {
        skipNextAnalytics = false;
        Context context = getContext();
        if (context != null) {
            AnalyticsEvent.logTextStickerDeselected(context, template.legacyId);
        }
    }

    /**
     * setupToolbar runs here and again in onActivityCreated, so the toolbar is configured once the
     * activity is available.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setupToolbar();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupToolbar();
    }

    /**
     * Resets the ResultActivity toolbar to the result state and routes its menu clicks and submenu
     * callback to listeners that hide the popups.
     */
    private void setupToolbar() {
        Activity activity = getActivity();
        if (!(activity instanceof ResultActivity)) {
            return;
        }

        Window window = activity.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        ResultActivity resultActivity = (ResultActivity) activity;
        resultActivity.clearToolbarMenu();
        resultActivity.setTitleRes(R.string.result_title);
        resultActivity.setNavigationIcon(R.drawable.ic_back);
        resultActivity.setOnMenuItemClickListener(menuItemClickListener);
        resultActivity.mMenuCallback = menuCallback;
    }

    /**
     * Once images are loaded, the toolbar menu can be shown and animated images in the collage are
     * started.
     */
    @Override
    public final void onImagesLoaded() {
        refreshResultMenu();
        GlideUtils.startAnimations(collageView2);
    }

    /**
     * For any sticker other than the watermark, posts a sticky processing-error event keyed by the
     * session id, using an exception that depends on whether external storage is available. The
     * menu is refreshed afterwards.
     */
    @Override
    public final void onStickerAdded(StickerDrawable sticker) {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }
        if (sticker instanceof WatermarkStickerDrawable) {
            return;
        }
        Bundle args = this.getArguments();
        double sessionId = args.getDouble("session_id");
        EventBus.getDefault().postSticky(new ProcessingErrorEvent(sessionId, com.norvenia.photolab.utils.Utils.isExternalStorageAvailable() ? new CouldNotOpenImageException()
                : new ExternalStorageAbsent()));

        refreshResultMenu();
    }

    /**
     * The field wins over the arguments; it returns null when neither holds a value.
     */
    public final String getTrackingInfo() {
        if (this.trackingInfo != null) {
            return this.trackingInfo;
        }
        final Bundle arguments = getArguments();

        if (arguments == null) {
            return null;
        }

        return arguments.getString("result_tracking_info");
    }

    /**
     * With no image in the collage, the toolbar menu is cleared. Otherwise the download and share
     * items are asked to show.
     */
    protected void refreshResultMenu() {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }
        if (collageView2 != null && collageView2.getImageDrawable() == null) {
            Activity activity = getActivity();
            if (activity instanceof ResultActivity) {
                ((ResultActivity) activity).clearToolbarMenu();
            }
            return;
        }
        setMenuItemsVisible(true);
    }

    /**
     * Shows or hides the download and share items. A request to show is turned into hide while the
     * collage is missing or a sticker has focus.
     */
    public void setMenuItemsVisible(boolean show) {
        if (com.norvenia.stickers.utils.Utils.isDead(this)) {
            return;
        }

        Activity activity = getActivity();
        if (!(activity instanceof ResultActivity)) {
            return;
        }

        if (show && (collageView2 == null || collageView2.getFocusedSticker() != null)) {
            show = false;
        }

        ResultActivity resultActivity = (ResultActivity) activity;

        Menu menu = resultActivity.getToolbarMenu();
        // The result menu is inflated only when something will be shown; hiding items in an empty
        // menu needs no menu at all.
        if (menu == null || menu.size() <= 0) {
            if (!show) {
                return;
            }
            resultActivity.inflateToolbarMenu(R.menu.result);
            menu = resultActivity.getToolbarMenu();
        }

        if (menu == null || menu.size() <= 0) {
            return;
        }

        MenuItem item = menu.findItem(R.id.download);
        if (item != null) {
            item.setVisible(show);
        }

        item = menu.findItem(R.id.menu_share);
        if (item != null) {
            item.setVisible(show);
        }
    }

    @Override
    public EditPanel.EditorToolbar getEditorToolbar() {
        // Created once and reused, so the same close-click listener stays in place.
        if (editorToolbar == null) {
            editorToolbar = new ResultFragment$9(this);
        }

        return editorToolbar;
    }

    @Override
    public final IAsyncImageLoader createImageLoader() {
        return new ResultFragment.ExtendedAsyncImageLoader(this);
    }

    public final void clearImage() {
        if (collageView2 == null) {
            return;
        }
        collageView2.setImageUri(null);
        Glide.with(this).clear(collageView2);
    }

    /**
     * The loader is built for this fragment's face count.
     */
    @Override
    public final Loader<Pair<Cursor, Set<Postprocessing.Kind>>> onCreateLoader(int id, Bundle args) {
        return new PostprocessingCheckerLoader(getContext(), faceFound);
    }

    /**
     * Ignores results that arrive after the fragment is dead, come from another loader, or carry
     * no set of kinds.
     */
    @Override
    public final void onLoadFinished(Loader<Pair<Cursor, Set<Postprocessing.Kind>>> loader, Pair<Cursor, Set<Postprocessing.Kind>> data) {
        if (com.norvenia.stickers.utils.Utils.isDead(this) || loader == null || loader.getId() != loaderId || data == null || data.second == null) {
            return;
        }

        boolean rebuild = false;
        // Every key is updated even after a change has been found. For example, if GIF goes from
        // false to true and EFFECTS stays false, rebuild is true and both keys get their new
        // values.
        for (Postprocessing.Kind kind : mHasPostprocessingMap.keySet()) {
            boolean hasPost = data.second.contains(kind);
            Boolean prev = mHasPostprocessingMap.put(kind, hasPost);
            if (prev == null || prev != hasPost || rebuild) {
                rebuild = true;
            }
        }

        // The menu is rebuilt only when at least one value changed.
        if (rebuild) {
            updateMenu();
            postMainPlusImageUpdate();
        }
    }

    @Override
    public final void onLoaderReset(Loader<Pair<Cursor, Set<Postprocessing.Kind>>> loader) {

    }

    /**
     * The popups open 1000 ms after this call, once the view is on screen.
     */
    protected void showPopupsDelayed() {
        collageView2.postDelayed(new ResultFragment$11(this), 1000L);
    }

    /**
     * Tracks the resumed state so updateImage knows whether to start a new player at once.
     */
    private boolean resumed = false;
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // This block runs only on the first resume, and the flag is set even when the fragment is
        // dead, so it never repeats.
        if (!mResultScreenShown) {
            if (!com.norvenia.stickers.utils.Utils.isDead(this)) {
                if (getActivity() instanceof ResultActivity) {
                    AnalyticsEvent.logResultScreenShown(getContext(), template.legacyId);
                }

                if (firstLaunchInTask) {
                    showPopupsDelayed();
                }

                if (showTextHint) {
                    // The tip waits 4000 ms when the popups are also scheduled (at 1000 ms), and
                    // 1000 ms otherwise.
                    collageView2.postDelayed(new ResultFragment$10(this), firstLaunchInTask ? 4000L : 1000L);
                }

                // The volume is set on the helper and, when a player already exists, on the player
                // itself.
                mVolume = 1f;
                if (videoPlayerHelper != null) {
                    VideoPlayerHelper helper = videoPlayerHelper;
                    float volume = helper.volume = mVolume;
                    if (helper.player != null) {
                        helper.player.setVolume(volume);
                    }
                }
            }

            mResultScreenShown = true;
        }

        // Runs on every resume, unlike the block above.
        if (videoPlayerHelper != null) {
            videoPlayerHelper.resume();
        }

        GlideUtils.startAnimations(collageView2);
    }

    @Override
    public void onPause() {
        resumed = false;
        // Playback pauses before the superclass pause, so the video stops while the fragment
        // leaves the foreground.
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

    // Fades the view to the given alpha; a fully faded view is hidden when the animation ends
    static void animateOverlay(ResultFragment fragment, View view, float alpha) {
        // Only fade-outs get an end listener. Passing null on a fade-in replaces any listener left
        // on the view's animator.
        ResultFragment$7 listener = alpha == 0.0F ? new ResultFragment$7(fragment, view) : null;
        view.animate()
                .alpha(alpha)
                .setDuration(400L)
                .setInterpolator(new LinearOutSlowInInterpolator())
                .setListener(listener)
                .start();
    }

    /**
     * Image loader whose cache key is the tracking info. It returns null when there is none,
     * leaving keying to the caller.
     */
    public static class ExtendedAsyncImageLoader extends AbsEditorFragment.AsyncImageLoader {
        final ResultFragment fragment3;

        public ExtendedAsyncImageLoader(ResultFragment fragment) {
            super(fragment);
            this.fragment3 = fragment;
        }

        @Override
        public final Key getCacheKey(Uri uri) {
            if (this.fragment3.trackingInfo == null)
                return null;
            return new ObjectKey(this.fragment3.trackingInfo);
        }
    }
}
