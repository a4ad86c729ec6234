/*
 * Shows one photo at a time in a MyCropView and lets the user rotate, flip and pick one of the
 * template's aspect ratios before the photos go on to processing. onCreate takes the template and
 * the CropNRotateModel array from the arguments or from saved state. onViewCreated wires the
 * buttons and loads the first photo that is not a result, and the Glide listener then checks the
 * aspect button that matches. The next button copies the view's crop into the active model and
 * then calls startProcessing, either directly or after the upload dialog. startProcessing returns
 * the models to a calling activity, first cropping and face-checking in the background for a
 * ConstructorModel, or else starts processing and opens a result screen. activeIndex selects the
 * same slot in models, cropChanged and the template's aspect rows.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.TooltipCompat;
import android.content.pm.ActivityInfo;
import androidx.fragment.app.FragmentActivity;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lyft.android.scissors.MyCropView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.photolab.activities.SimilarResultActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.activities.UploaderSensitiveActivity;
import com.norvenia.photolab.controls.CenteredRadioButton;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.events.ProcessingSimilarResultEvent;
import com.norvenia.photolab.models.AdType;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.FaceFinderService;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Crop;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.LicensingHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.editor.PlusControl;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.GlideUtils.FitCenterOnlyDownscale;
import com.norvenia.stickers.utils.SimpleAsyncImageLoader;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Serves as the checked-change listener for each aspect radio button and gives PlusControl its
 * icon.
 */
public class CropNRotateFragment extends ToolbarFragment implements CompoundButton.OnCheckedChangeListener, PlusControl.IconResProvider {
    public static final String TAG = Utils.getTag(CropNRotateFragment.class);
    public FloatingActionButton nextButton;
    /**
     * Holds one entry per photo. waitCallback replaces the whole array when the upload dialog
     * reports its list.
     */
    protected CropNRotateModel[] models;
    protected MyCropView cropView;
    @State
    protected int activeIndex;
    /**
     * Read from the "wait_for_upload" argument. When it is true, the next button goes through
     * WaitCacheNUploadDialogFragment instead of calling startProcessing directly.
     */
    boolean waitForUpload;
    RadioGroup aspectRadioGroup;
    /**
     * Holds the id of the aspect radio button to check. It stays 0 on first creation and is
     * restored from "aspect_selection", where -1 means no button was checked.
     */
    int aspectSelection;
    protected TemplateModel template;
    /**
     * Holds a tri-state flag per model. null means the photo was never shown, FALSE means it was
     * shown but left untouched, and TRUE means it was touched, rotated, flipped or given a new
     * aspect. The analytics runnable reports these as "auto", "default" and "manual".
     */
    protected Boolean[] cropChanged;

    /**
     * Becomes true only on a tablet's first creation. unlockOrientation resets it after the first
     * load succeeds or fails, in setCropImage's early exit, or in onDestroy.
     */
    private boolean orientationLocked = false;
    @State
    protected boolean mShowFabImmediately = false;
    private LicensingHelper licensingHelper;
    private CenteredRadioButton aspect1Button, aspect2Button, aspect3Button;
    // Set while a restored aspect selection is checked so that onCheckedChanged ignores it
    private boolean hasInitialCrop;
    /**
     * Glide callbacks for the bitmap that cropView loads. They pick the aspect button for the
     * image and handle a failed load.
     */
    private RequestListener<Bitmap> imageLoadListener = new RequestListener<Bitmap>(){
        @Override
        public final boolean onResourceReady(final Bitmap bitmap, final Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            // Returning true here tells Glide the resource was handled, so the target does not
            // receive a bitmap for a dead fragment.
            if (Utils.isFragmentDead(CropNRotateFragment.this)) return true;

            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            try {
                // A viewport ratio of 0 means none has been set yet, so the bitmap's own shape is
                // used instead. For example, 1200x800 gives 1.5.
                float viewportRatio = cropView.getViewportRatio();
                if (viewportRatio == 0) {
                    viewportRatio = width / (float) height;
                }

                // Takes the active photo's row of ratios. An activeIndex beyond the table reuses
                // the last row.
                float[] aspectMas = activeIndex < template.aspects.length ? template.aspects[activeIndex] : template.aspects[template.aspects.length - 1];
                // The returned index 0, 1 or 2 maps onto asp1, asp2 or asp3. Any other value falls
                // back to asp1.
                int aspectBtnIndex = Utils.findClosestIndex(aspectMas, viewportRatio);
                switch (aspectBtnIndex) {
                    case 1: {
                        aspectSelection = R.id.asp2;
                        break;
                    }
                    case 2: {
                        aspectSelection = R.id.asp3;
                        break;
                    }
                    case 0:
                    default: {
                        aspectSelection = R.id.asp1;
                        break;
                    }
                }

                RadioButton currentCrButton = null;
                if (aspectRadioGroup != null) {
                    currentCrButton = aspectRadioGroup.findViewById(aspectSelection);
                }

                // When the matching button is missing or hidden, the ratio goes straight to
                // cropView. Otherwise setChecked fires onCheckedChanged, which marks the crop as
                // changed, so the earlier flag is saved and put back to keep a programmatic check
                // from counting as a user edit.
                if (currentCrButton == null || currentCrButton.getVisibility() != View.VISIBLE) {
                    cropView.setViewportRatio(aspectMas[aspectBtnIndex]);
                } else {
                    Boolean changed = getCropChanged();
                    currentCrButton.setChecked(true);
                    setCropChanged(changed);
                }

            } catch (Throwable ex) {
                Log.e(TAG, "crop buttons", ex);
            }
            unlockOrientation();

            // Returning false lets Glide deliver the bitmap to cropView's target as usual.
            return false;
        }

        @Override
        public final boolean onLoadFailed(final GlideException e, final Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (Utils.isFragmentDead(CropNRotateFragment.this)) return true;

            unlockOrientation();
            if (model instanceof Uri) {
                // Drops the failed Uri from recent images on a background thread, then reports the
                // error and closes the host activity.
                new Thread(new RecentCleaner(CropNRotateFragment.this, (Uri) model)).start();
            }
            final Activity activity = CropNRotateFragment.this.getActivity();
            Utils.showToast(activity, R.string.error_no_image, ToastType.ERROR);
            activity.finish();
            // Returning true keeps Glide from also passing the failure to the target.
            return true;
        }
    };

    /**
     * Uses getActivity, so it returns early when the fragment is dead. Calling it again after the
     * lock is released does nothing.
     */
    final void unlockOrientation() {
        if (Utils.isFragmentDead(this)) return;
        if (orientationLocked) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            orientationLocked = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The lock is set only on a tablet's first creation. A recreated fragment never locks, so
        // its orientationLocked flag stays false.
        if (savedInstanceState == null && Utils.isTablet()) {
            orientationLocked = true;
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }

        final Bundle args = getArguments();
        // Assumes arguments are present. The template is read on every creation, while the models
        // come from arguments only on first creation.
        template = args.getParcelable(TemplateModel.EXTRA);
        waitForUpload = args.getBoolean("wait_for_upload");

        if (savedInstanceState != null) {
            aspectSelection = savedInstanceState.getInt("aspect_selection");
            // On recreation the models and flags come from this fragment's own saved state, so
            // edits made before the save are kept.
            models = Utils.getTypedArray(savedInstanceState, CropNRotateModel.TAG, CropNRotateModel[].class);
            cropChanged = Utils.getBooleanArray(savedInstanceState, "crop_changed");
        } else {
            models = Utils.getTypedArray(args, CropNRotateModel.TAG, CropNRotateModel[].class);
            // Models are a required argument. Without them the fragment cannot start, so it
            // throws.
            if (models == null) {
                throw new IllegalArgumentException("argument '" + CropNRotateModel.TAG + "' = null!");
            }

            // Every entry starts as null, which means the photo has not been shown yet.
            cropChanged = new Boolean[models.length];

            if (template.isMultiTemplate()) {
                // A multi-template gives each photo the first ratio of its own row, with rows
                // clamped. For example, 3 photos with 2 rows give photo 2 the first ratio of row
                // 1.
                for (int i = 0; i < models.length; ++i) {
                    models[i].cropNRotate.aspect = i < template.aspects.length ? template.aspects[i][0] : template.aspects[template.aspects.length - 1][0];
                }
            } else {
                for (CropNRotateModel model : models) {
                    // A single-photo template resets the aspect to 0 only for models that have no
                    // cropRect yet.
                    if (model.cropNRotate.cropRect == null) model.cropNRotate.aspect = 0;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate, container, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton = view.findViewById(R.id.next_btn);
        TooltipCompat.setTooltipText(nextButton, nextButton.getContentDescription());
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Taps are ignored until cropView.hasDrawable() is true and the fragment is resumed.
                if (!Utils.isFragmentDead(CropNRotateFragment.this) && isResumed() && cropView.hasDrawable()) {
                    final Activity activity = getActivity();
                    // Tapping next without a network only shows a message. Nothing is copied or
                    // started.
                    if (!Utils.isNetworkConnected(activity)) {
                        Utils.showToast(activity, R.string.no_connection, ToastType.MESSAGE);
                        return;
                    }

                    // Checked a second time, now also against isStateSaved, so no dialog or
                    // activity starts after onSaveInstanceState.
                    if (!Utils.isFragmentDead(CropNRotateFragment.this) && isResumed() && !isStateSaved()) {
                        lastClickTime = SystemClock.elapsedRealtime();
                        // Only the active model receives the view's current crop, rotation and
                        // flip before the models are handed on.
                        cropView.fillCropNRotate(models[activeIndex].cropNRotate);
                        if (waitForUpload) {
                            // The dialog later calls waitCallback.onModelsReady, which swaps in
                            // its models and calls startProcessing.
                            WaitCacheNUploadDialogFragment.newInstance(getActivity(), true, getUploadId(), models, waitCallback);
                        } else {
                            startProcessing();
                        }
                    }
                }
            }
        });

        cropView = view.findViewById(android.R.id.primary);
        cropView.setRequestListener(imageLoadListener);
        cropView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Every touch marks the active photo as manually changed, even one that moves
                // nothing. The event is then passed to the view's own handler.
                setCropChanged(true);
                return cropView.onTouchEvent(event);
            }
        });

        View cropPanel = view.findViewById(R.id.crop_n_rotate_panel_root);
        // When the layout has no crop panel, no aspect buttons are set up and aspectRadioGroup
        // stays null.
        if (cropPanel != null) {
            Resources resources = getContext().getResources();

            // Despite the variable name, this is the rotate_right button. Each tap adds 90 degrees
            // modulo 360, so 270 becomes 0.
            View btnLeft = cropPanel.findViewById(R.id.rotate_right);
            btnLeft.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!cropView.hasDrawable()) {
                        return;
                    }
                    // Clearing the check only sends unchecked events, which onCheckedChanged
                    // ignores. No ratio is reapplied; the group just shows no selection.
                    aspectRadioGroup.clearCheck();

                    cropView.angle = (cropView.angle + 90) % 360;
                    // Resets zoom to the minimum scale with no position, then reloads the image
                    // with the new transform.
                    cropView.scale = cropView.minimumScale;
                    cropView.setFutureManualScaleAndPosition(cropView.scale, null);
                    cropView.loadImage(false);

                    setCropChanged(true);
                }
            });
            TooltipCompat.setTooltipText(btnLeft, resources.getString(R.string.crop_hint_rotate));

            View btnFlipHorizontal = cropPanel.findViewById(R.id.flip_horizontal);
            btnFlipHorizontal.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!cropView.hasDrawable()) {
                        return;
                    }
                    aspectRadioGroup.clearCheck();

                    // The flip bits swap meaning when the image is turned by 90 degrees
                    cropView.flip ^= cropView.angle % 180 == 0
                            ? CropNRotateBase.FLIP_HORIZONTAL : CropNRotateBase.FLIP_VERTICAL;
                    cropView.scale = cropView.minimumScale;
                    cropView.setFutureManualScaleAndPosition(cropView.scale, null);
                    cropView.loadImage(false);

                    setCropChanged(true);
                }
            });
            TooltipCompat.setTooltipText(btnFlipHorizontal, resources.getString(R.string.crop_hint_flip_horizontally));

            View btnFlipVertical = cropPanel.findViewById(R.id.flip_vertical);
            btnFlipVertical.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!cropView.hasDrawable()) {
                        return;
                    }
                    aspectRadioGroup.clearCheck();

                    // When the image is turned by 90 or 270 degrees, a vertical flip toggles the
                    // FLIP_HORIZONTAL bit instead. Two taps toggle the same bit twice and cancel
                    // out.
                    cropView.flip ^= cropView.angle % 180 == 0
                            ? CropNRotateBase.FLIP_VERTICAL : CropNRotateBase.FLIP_HORIZONTAL;
                    cropView.scale = cropView.minimumScale;
                    cropView.setFutureManualScaleAndPosition(cropView.scale, null);
                    cropView.loadImage(false);

                    setCropChanged(true);
                }
            });
            TooltipCompat.setTooltipText(btnFlipVertical, resources.getString(R.string.crop_hint_flip_vertically));

            aspect1Button = cropPanel.findViewById(R.id.asp1);
            aspect2Button = cropPanel.findViewById(R.id.asp2);
            aspect3Button = cropPanel.findViewById(R.id.asp3);
            // updateAspectButtons needs all three button fields assigned first.
            updateAspectButtons();

            if (models != null && models[activeIndex] != null && models[activeIndex].cropNRotate != null) {
                // The flag is raised only when the active model already has a crop. The restored
                // check below then leaves that crop alone instead of resetting scale and ratio.
                hasInitialCrop = models[activeIndex].cropNRotate.hasCrop();
            }

            // A value of 0 means there is nothing to restore. -1, saved when no button was
            // checked, matches no button.
            if (aspectSelection != 0) {
                RadioButton current = cropPanel.findViewById(aspectSelection);
                if (current != null) {
                    Boolean changed = getCropChanged();
                    current.setChecked(true);
                    setCropChanged(changed);
                }
            }
            // The flag is cleared at once, so later user checks are handled normally.
            hasInitialCrop = false;

            // The group is looked up only after the restore above, and the click handlers and the
            // Glide listener use it later.
            aspectRadioGroup = cropPanel.findViewById(R.id.asp_radio_group);
        }

        if (savedInstanceState == null) {
            // Picks the first model that is not a result. For example, [result, photo, photo]
            // gives activeIndex 1. If every model is a result, activeIndex stays 0 and
            // setCropImage returns without loading.
            for (int i = 0; i < models.length; ++i) {
                if (!models[i].isResult()) {
                    activeIndex = i;
                    break;
                }
            }

            setCropImage(models[activeIndex]);
        }else{
            // On recreation setCropImage is not called here. Only the active model's last manual
            // scale and point are handed to the view.
            cropView.setFutureManualScaleAndPosition(models[activeIndex].cropNRotate.lastManualScale, models[activeIndex].cropNRotate.lastManualPoint);
        }

        if (aspectSelection != -1) {
            // The checked button's tag holds its ratio as a Float, which setupAspectButton set.
            // That ratio is applied to the viewport.
            RadioButton btn = aspectRadioGroup.findViewById(aspectSelection);
            if (btn != null) {
                Object aspectTag = btn.getTag();
                if (aspectTag instanceof Float) {
                    Float ratio = (Float) aspectTag;
                    cropView.setViewportRatio(ratio);
                }
            }
        }
        // Registers this fragment's waitCallback with the upload dialog each time the view is
        // created.
        WaitCacheNUploadDialogFragment.setCallback(getActivity(), waitCallback);
    }

    /**
     * Returns null when the flag array is absent. Otherwise it reads the active photo's slot.
     */
    final Boolean getCropChanged() {
        if (cropChanged == null) return null;
        return cropChanged[activeIndex];
    }

    /**
     * Does nothing when the flag array is absent. Otherwise it writes the active photo's slot.
     */
    private void setCropChanged(Boolean changed) {
        if (cropChanged != null) {
            cropChanged[activeIndex] = changed;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The view's crop is copied into the active model only after an image has loaded, so an
        // empty view does not overwrite it.
        if (cropView.hasDrawable()) {
            cropView.fillCropNRotate(models[activeIndex].cropNRotate);
        }
        outState.putParcelableArray(CropNRotateModel.TAG, models);
        Utils.putBooleanArray(outState, "crop_changed", cropChanged);
        super.onSaveInstanceState(outState);

        if (aspectRadioGroup != null) {
            // Stores -1 when no button is checked, as after a rotate or flip.
            outState.putInt("aspect_selection", aspectRadioGroup.getCheckedRadioButtonId());
        }
    }

    /**
     * Hides all three buttons and then shows one per ratio in the active row. Two ratios show asp1
     * and asp2, three show all three, and a single ratio leaves all three hidden.
     */
    protected final void updateAspectButtons() {
        aspect1Button.setVisibility(View.GONE);
        aspect2Button.setVisibility(View.GONE);
        aspect3Button.setVisibility(View.GONE);

        float[] asps = activeIndex < template.aspects.length ? template.aspects[activeIndex] : template.aspects[template.aspects.length - 1];
        int len = asps.length;
        if (len > 1) {
            setupAspectButton(aspect1Button, asps[0]);
            setupAspectButton(aspect2Button, asps[1]);
        }
        if (len > 2) {
            setupAspectButton(aspect3Button, asps[2]);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        nextButton.setVisibility(View.VISIBLE);
        // A multi-template uses its own show animation for the next button. When it ends, the
        // fab_anim animation follows if the fragment is still alive.
        int nextBtnAnimId = template.isMultiTemplate() ? R.anim.fab_multi_crop_show : R.anim.fab_show;
        Animation nextBtnAnim = AnimationUtils.loadAnimation(getContext(), nextBtnAnimId);
        nextBtnAnim.setInterpolator(new LinearOutSlowInInterpolator());
        nextBtnAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (Utils.isFragmentDead(CropNRotateFragment.this)) return;
                final Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fab_anim);
                nextButton.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        nextButton.startAnimation(nextBtnAnim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases a tablet orientation lock that is still held, such as when the image never
        // finished loading.
        unlockOrientation();

        if (licensingHelper != null) {
            licensingHelper = null;
        }
    }

    /**
     * Chooses an icon and hint from the ratio. Ratios above 1.1 count as horizontal, below 0.9 as
     * vertical, and anything else as square, so 4/3 is horizontal, 0.75 is vertical and 1.05 is
     * square.
     */
    private void setupAspectButton(CompoundButton btnView, float ratio) {
        int resId;
        int hodId;

        if (ratio > 1.1f) {
            resId = R.drawable.push_button_crop_hor;
            hodId = R.string.crop_hint_horizontal;
        } else if (ratio < 0.9f) {
            resId = R.drawable.push_button_crop_vert;
            hodId = R.string.crop_hint_vertical;
        } else {
            resId = R.drawable.push_button_crop_square;
            hodId = R.string.crop_hint_square;
        }

        Context ctx = btnView.getContext();

        Drawable icon = CompatibilityHelper.getTintedDrawable(ctx, resId, R.color.crop_n_rotate_action_selector);
        // The tag carries the ratio that onCheckedChanged and onViewCreated read back.
        btnView.setTag(ratio);
        btnView.setButtonDrawable(icon);
        btnView.setOnCheckedChangeListener(this);
        btnView.setVisibility(View.VISIBLE);
        TooltipCompat.setTooltipText(btnView, ctx.getString(hodId));
    }

    /**
     * Returns the UploaderSensitiveActivity's scale factor, or a new session id for any other
     * host. startProcessing passes this value to processing as scaleFactor.
     */
    final double getUploadId() {
        final FragmentActivity activity = getActivity();
        return (activity instanceof UploaderSensitiveActivity) ?
                ((UploaderSensitiveActivity) activity).getScaleFactor() : BaseEvent.newSessionId();
    }

    @SuppressLint("StaticFieldLeak")
    @TargetApi(17)
    final void startProcessing() {
        if (Utils.isFragmentDead(this)) return;

        final Activity activity = getActivity();
        // Analytics runs on its own thread with the same models and cropChanged arrays used below.
        new Thread(new AnalyticsPhotoCropEventRunnable(activity, template, models, cropChanged)).start();

        // A calling activity means this screen was started for a result. In that case the models
        // go back to the caller instead of to processing.
        if (activity.getCallingActivity() != null) {
            if (template instanceof ConstructorModel) {
                Context context = getContext();
                // Assumes the host is a ToolbarActivity. Its progress indicator stays visible
                // until the background task finishes.
                ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
                toolbarActivity.setProgressVisible(true);
                String fileName = ((ConstructorModel) template).getCroppedSourceFilename();
                Log.i(TAG, "Start AsyncTask to prepare cropped original and face detect");
                new PrepareCroppedOriginalTask(context, fileName, toolbarActivity)
                        .executeOnExecutor(Utils.EXECUTOR);
            } else {
                Intent ret = new Intent();
                ret.putExtra(CropNRotateModel.TAG, models);
                activity.setResult(Activity.RESULT_OK, ret);
                activity.finish();
            }
        } else {
            final Context context = getContext();
            // The id is read before resetSessionId is called on the activity, so processing uses
            // the current value.
            final double scaleFactor = getUploadId();
            final FragmentActivity currentActivity = getActivity();
            if (currentActivity instanceof UploaderSensitiveActivity) {
                ((UploaderSensitiveActivity) currentActivity).resetSessionId();
            }
            if (SimilarFragment.isSimilar(template)) {
                // Clears any sticky ProcessingSimilarResultEvent on the default EventBus before a
                // new similar run starts.
                EventBus.getDefault().removeStickyEvent(ProcessingSimilarResultEvent.class);
                OpeProcessor.startSimilar(context,
                        scaleFactor,
                        template,
                        models
                );

                Intent intent = SimilarResultActivity.createResultIntent(
                        context,
                        scaleFactor,
                        template,
                        models,
                        AdType.NONE
                );
                // Request code 2001 is matched in onActivityResult, where result code 1 also
                // closes this screen's activity.
                startActivityForResult(intent, 2001,
                        Utils.makeTransitionOptions(activity, null).toBundle());
            } else {
                OpeProcessor.start(
                        context,
                        scaleFactor,
                        template,
                        models
                );

                final IAdPreloadManager preloadManager = AdHelper.getPreloadManager(context);
                final AdType adType = preloadManager.getAdType();
                Intent intent = ResultActivity.createIntentWithSession(
                        context,
                        scaleFactor,
                        template,
                        models,
                        adType,
                        false
                );
                // When an interstitial is the chosen ad type and already loaded, the result screen
                // opens without a transition animation.
                if ((adType == AdType.INTERSTITIAL) && preloadManager.isReady()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                }
                startActivityForResult(intent, 2001);
            }
        }
    }

    final WaitCacheNUploadDialogFragment.Callback waitCallback = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public void onModelsReady(ArrayList<CropNRotateModel> list) {
            if (Utils.isFragmentDead(CropNRotateFragment.this)) return;
            // Replaces the models with the dialog's list before processing. cropChanged keeps its
            // earlier array.
            models = list.toArray(new CropNRotateModel[list.size()]);
            startProcessing();
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Ignores unchecks and the restored check while hasInitialCrop is set. A real pick resets
        // zoom, applies the tagged ratio and marks the photo as manually changed.
        if (!isChecked || hasInitialCrop) return;
        Object obj = buttonView.getTag();
        if (obj instanceof Float) {
            Float ratio = (Float) obj;
            if (cropView != null) {
                cropView.scale = cropView.minimumScale;
                cropView.setFutureManualScaleAndPosition(cropView.scale, null);
                cropView.setViewportRatio(ratio);
                setCropChanged(true);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2001:
                // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1). When the
                // result screen returns it, the host is finished as well.
                if (resultCode == 1) {
                    getActivity().finish();
                }
                break;
        }
    }

    protected final void setCropImage(final CropNRotateModel model) {
        // With no models or no view, no load will ever reach imageLoadListener, so the orientation
        // lock is released here instead.
        if (Utils.isArrayEmpty(models) || cropView == null) {
            unlockOrientation();
            return;
        }
        // A result model has nothing to crop, so it is not loaded.
        if (model.isResult()) {
            return;
        }
        // Locks on the class object, so all instances take turns here.
        synchronized (CropNRotateFragment.class){
            // The pending scale and point come from models[activeIndex], so callers pass the
            // active model.
            cropView.setFutureManualScaleAndPosition(models[activeIndex].cropNRotate.lastManualScale, models[activeIndex].cropNRotate.lastManualPoint);
            cropView.setImage(model, orientationLocked);
            // A photo is marked FALSE only the first time it is shown. An earlier TRUE is kept.
            if (getCropChanged() == null) setCropChanged(Boolean.FALSE);
        }
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_forward_crop;
    }

    /**
     * Removes a Uri that failed to load from recent images, off the main thread. The context is
     * taken while the fragment is alive, and errors are only logged.
     */
    private static class RecentCleaner implements Runnable {
        private final Context context;
        private final Uri uri;

        RecentCleaner(CropNRotateFragment fragment, Uri uri) {
            this.context = fragment.getContext().getApplicationContext();
            this.uri = uri;
        }

        @Override
        public void run() {
            try {
                RecentImageSource.getInstance(context).removeRecent(uri);
            } catch (Throwable e) {
                Log.e("RecentCleaner", "url:" + uri, e);
            }
        }
    }

    /**
     * Runs on the executor for a ConstructorModel template. It crops the first photo into a JPEG
     * in the cache dir, runs face detection on it, and then returns the models, the file Uri and a
     * face flag to the calling activity.
     */
    private class PrepareCroppedOriginalTask extends AsyncTask<Void, Void, Throwable> {

        private Uri croppedUri;
        private boolean faceFound;
        final Context context;
        final String fileName;
        final ToolbarActivity activity;

        PrepareCroppedOriginalTask(Context context, String fileName, ToolbarActivity activity) {
            this.context = context;
            this.fileName = fileName;
            this.activity = activity;
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            // Returns no error when cancelled or dead. onPostExecute makes the same check and
            // stops.
            if (isCancelled() || Utils.isFragmentDead(CropNRotateFragment.this)) {
                return null;
            }

            Log.i(TAG, "AsyncTask: prepare cropped original");

            try {
                CropNRotateModel model = models[0];
                Bitmap croppedPhoto = null;
                // With no crop or rotation and a cached copy on hand, the cache Uri is reused as
                // is. croppedPhoto stays null, so face detection then reads from the Uri.
                if (model.cropNRotate.isEmpty() && !Utils.isUriEmpty(model.uriPair.cache)) {
                    croppedUri = model.uriPair.cache;
                } else {
                    // Prefers the cached copy and falls back to the source Uri.
                    Uri input = Utils.isUriEmpty(model.uriPair.cache) ? model.uriPair.source.uri : model.uriPair.cache;
                    BitmapTransformation[] transformations = new BitmapTransformation[] {
                            new Crop(model.cropNRotate, true),
                            new FitCenterOnlyDownscale()};
                    int size = SimpleAsyncImageLoader.getImageSize(context);
                    //noinspection ConstantConditions
                    croppedPhoto = Glide.with(context)
                            .asBitmap()
                            .load(input)
                            .signature(GlideUtils.getSignature(input))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .downsample(DownsampleStrategy.AT_MOST)
                            .format(Utils.getDecodeFormat(context))
                            .transform(transformations)
                            .submit(size, size)
                            .get();

                    // Writes the file under the template's filename at JPEG quality 75. A failed
                    // compress is returned as the task's error, and the stream is closed either
                    // way.
                    File croppedFile = new File(Utils.getCacheDir(context), fileName);
                    FileOutputStream fos = new FileOutputStream(croppedFile);
                    try {
                        croppedPhoto.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    } catch (Throwable e) {
                        AnalyticsUtils.logException(e, context);
                        e.printStackTrace();
                        return e;
                    } finally {
                        Utils.closeQuietly(fos);
                    }

                    Uri uri = Uri.fromFile(croppedFile);
                    // Puts the bitmap into Glide's cache under the new file's Uri, with the same
                    // size and downscale.
                    GlideUtils.putToCache(context, uri, GlideUtils.getSignature(uri), croppedPhoto, SimpleAsyncImageLoader.diskCacheStrategy, size, size, new FitCenterOnlyDownscale());

                    croppedUri = uri;
                }

                Log.i(TAG, "AsyncTask: cropped original ready, start face detector");
                try {
                    // Detects faces on the bitmap when one was decoded here, or else on the reused
                    // Uri together with the model's crop.
                    faceFound = croppedPhoto != null ?
                            FaceFinderService.findFaces(context, croppedPhoto) :
                            FaceFinderService.findFaces(context, croppedUri, model.cropNRotate);
                    Log.i(TAG, "AsyncTask: face detector finished - faceFound=" + faceFound);
                } catch (Throwable e) {
                    Log.e(TAG, "AsyncTask: face detector failed", e);
                    AnalyticsUtils.logException(e, context);
                    // A detector failure is logged and treated as a face found, so the result is
                    // still returned.
                    faceFound = true;
                }

                // A null return means success to onPostExecute.
                return null;
            } catch (Throwable e) {
                AnalyticsUtils.logException(e, context);
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Throwable ex) {
            if (isCancelled() || Utils.isFragmentDead(CropNRotateFragment.this)) {
                return;
            }

            activity.setProgressVisible(false);

            // On error a localized message is shown, and the activity stays open with the progress
            // hidden.
            if (ex != null) {
                ErrorLocalization.showError(context, TAG, ex);
                return;
            }

            Activity hostActivity = getActivity();
            Intent ret = new Intent();
            ret.putExtra(CropNRotateModel.TAG, models);
            ret.putExtra("cropped_original", croppedUri);
            // The face flag travels as 1 or 0, not as a boolean.
            ret.putExtra("result_face_found", faceFound ? 1 : 0);
            hostActivity.setResult(Activity.RESULT_OK, ret);
            hostActivity.finish();
        }
    }

    /**
     * Logs one photo-crop analytics event per model, with its orientation class, crop, rotation,
     * flip, crop state and source Uri hash. It runs on a plain thread.
     */
    private static class AnalyticsPhotoCropEventRunnable implements Runnable {

        private final Context appContext;
        private final CropNRotateModel[] models;
        private final Boolean[] cropStates;
        private final TemplateModel template;

        private RequestBuilder<Size> sizeRequest;
        private RecentImageSource recentImageSource;

        public AnalyticsPhotoCropEventRunnable(Context context, TemplateModel template, CropNRotateModel[] models, Boolean[] cropStates) {
            this.appContext = context.getApplicationContext();
            this.template = template;
            this.models = models;
            this.cropStates = cropStates;
        }

        @Override
        public void run() {
            for (int i = 0; i < models.length; i++) {
                CropNRotateModel model = models[i];
                // When the template has at least maxPhotos rows, photo i uses row i. Otherwise
                // every photo uses row 0.
                float[] aspects = template.aspects[template.aspects.length >= template.maxPhotos ? i : 0];

                final Size size = getImageSize(model);
                RectF cropRect = model.cropNRotate.cropRect;
                if (cropRect == null) {
                    // Without a stored crop, a default crop is derived from the image size and the
                    // row ratio picked for it. It stays null when the size is unknown.
                    cropRect = size == null ? null : Utils.getCropRect(size, aspects[Utils.findClosestIndexByRatio(aspects, size.width, size.height)]);
                }
                final int rotation = model.cropNRotate.rotateDegrees;

                final String orientation;
                if (size != null && cropRect != null) {
                    // Computes the crop's pixel ratio, inverted for a 90 or 270 degree turn. For
                    // example, a full crop (1x1) on 4000x3000 gives 1.333 at 0 degrees and 0.75 at
                    // 90 degrees. The ratio is then snapped to the row's value and classed.
                    float aspect = rotation % 180 == 0 ? ((cropRect.width() * size.width) / (cropRect.height() * size.height)) : ((cropRect.height() * size.height) / (cropRect.width() * size.width));
                    aspect = aspects[Utils.findClosestIndex(aspects, aspect)];
                    orientation = aspect < 1 ? "portrait" : aspect > 1 ? "landscape" : "square";
                } else {
                    // The string "null" is logged when either the size or the crop is unknown.
                    orientation = "null";
                }
                // null maps to "auto", TRUE to "manual" and FALSE to "default".
                String cropState = cropStates[i] == null ? "auto" : cropStates[i] ? "manual" : "default";
                final String hash = Utils.hashUri(model.uriPair.source.uri);
                AnalyticsEvent.logPhotoCrop(appContext, i, orientation, cropRect, model.cropNRotate.rotateDegrees, model.cropNRotate.flip, cropState, hash);
            }
        }

        /**
         * Tries three sources in order: the source size stored on the model, then the
         * recent-images database, then a Glide decode at original size of the cache or source Uri.
         * The first size with positive width and height wins. Each failure is logged and the next
         * source is tried, and null is returned when all fail.
         */
        private Size getImageSize(CropNRotateModel model) {
            try {
                if (model.cropNRotate != null) {
                    if (model.uriPair.source.size != null && model.uriPair.source.size.width > 0 && model.uriPair.source.size.height > 0) {
                        return model.uriPair.source.size;
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
                AnalyticsUtils.logException(tr, appContext);
            }
            try {
                // The database handle and the size request are created once and reused for later
                // models in the same run.
                if (recentImageSource == null) recentImageSource = RecentImageSource.getInstance(appContext);
                final SizedImageUri source = recentImageSource.getRecentImage(model.uriPair.source.uri);
                if (source != null) {
                    if (source.size != null && source.size.width > 0 && source.size.height > 0) {
                        return source.size;
                    }
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
                AnalyticsUtils.logException(tr, appContext);
            }
            try {
                if (sizeRequest == null) sizeRequest = GlideUtils.getSizeRequest(appContext);
                Uri uri = Utils.isUriEmpty(model.uriPair.cache) ? model.uriPair.source.uri : model.uriPair.cache;

                final Size size = sizeRequest.clone()
                        .load(uri)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();

                if (size != null && size.width > 0 && size.height > 0) {
                    return size;
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
                AnalyticsUtils.logException(tr, appContext);
            }
            return null;
        }
    }
}
