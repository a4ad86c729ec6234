/*
 * Hosts a photo picker for a web flow and returns the chosen photos as a CropNRotateModel array
 * with RESULT_OK. onCreate reads the template and the show_crop flag, creates a session id on
 * first launch and puts a ConstructorPhotoChooserFragment in the content frame. When the fragment
 * reports photos, startCropOrUpload either opens CropNRotateActivity for a result or, without
 * crop, waits through WaitCacheNUploadDialogFragment if any photo lacks a remote URI. All three
 * routes end in finishWithResult.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.WebPhotoChooserActivityPortrait;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.fragments.WaitCacheNUploadDialogFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.toast.ToastType;

import icepick.State;

import java.util.ArrayList;
import java.util.List;

public class WebPhotoChooserActivity extends ToolbarActivity implements PhotoChooserPagerFragment.PhotoChooserListener {

    public static final String TAG = Utils.getTag(WebPhotoChooserActivity.class);

    /**
     * Holds -1 until onCreate assigns a new id on first launch; after recreation the saved value
     * is restored, which is why onCreate assigns it only when savedInstanceState is null.
     */
    @State
    protected double mSessionId = -1;

    /**
     * Read with a default of true; it chooses between the crop screen and returning photos
     * directly.
     */
    private boolean showCrop;

    private TemplateModel templateModel;

    private Toolbar toolbar6;

    /**
     * Picks the portrait subclass when portrait must be held; requestCode, face coordinates and
     * swapFaces travel inside the StubModel, not as separate extras.
     */
    public static Intent createIntent(Context context, int requestCode, float[][] effectFaceCoords,
                                             boolean swapFaces, boolean showCrop) {
        Class<? extends WebPhotoChooserActivity> actCls = Utils.shouldHoldPortraitOrientation(context) ?
                WebPhotoChooserActivityPortrait.class : WebPhotoChooserActivity.class;
        Intent intent = new Intent(context, actCls);

        Bundle extras = new Bundle();

        // The request is wrapped in a StubModel with the photo chooser template id and name
        // "photo_chooser". show_crop is read back with a default of true.
        StubModel model = new StubModel(TemplateModel.PHOTO_CHOOSER_TEMPLATE_ID, "photo_chooser",
                requestCode, effectFaceCoords, swapFaces, null);
        extras.putParcelable(TemplateModel.EXTRA, model);
        extras.putBoolean("show_crop", showCrop);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    protected final int getBaseContentLayoutRes() {
        return -1;
    }

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close);
    }

    @Override
    protected final int getContainerLayoutRes() {
        return R.layout.web_photo_chooser_content_container;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            mSessionId = BaseEvent.newSessionId();
        }

        final Intent intent = getIntent();
        templateModel = intent.getParcelableExtra(TemplateModel.EXTRA);
        showCrop = intent.getBooleanExtra("show_crop", true);

        toolbar6 = findViewById(R.id.action_toolbar);
        // Toolbar swallows all touches
        toolbar6.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Consumes back only while content_frame holds a ConstructorPhotoChooserFragment whose
        // pager is active; while finishing, with no fragment or with another fragment, it returns
        // false.
        setOnBackPressedListener(new OnBackPressedListener() {
            @Override
            public final boolean handleBackPressed(boolean isUp) {
                if (!Utils.isActivityFinishing(WebPhotoChooserActivity.this)) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.content_frame);
                    if (fragment != null) {
                        return (fragment instanceof ConstructorPhotoChooserFragment) && ((ConstructorPhotoChooserFragment) fragment).isPagerActive();
                    }
                }
                return false;
            }
        });

        // An existing ConstructorPhotoChooserFragment, for example after recreation, is kept; any
        // other fragment in the frame is removed. A new one is added only when no fragment with
        // its tag exists, and commitAllowingStateLoss lets the commit go through even after state
        // was saved.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.content_frame);
        if (!(fragment instanceof ConstructorPhotoChooserFragment)) {
            FragmentTransaction ts = fm.beginTransaction();
            if (fragment != null) {
                ts.remove(fragment);
                new StringBuilder("remove ").append(fragment.getTag());
            }
            if (fm.findFragmentByTag(ConstructorPhotoChooserFragment.TAG) == null) {
                fragment = ConstructorPhotoChooserFragment.newInstance(mSessionId, templateModel);
                ts.replace(R.id.content_frame, fragment,ConstructorPhotoChooserFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Requires a non-empty list, since index 0 is read for analytics. When offline it shows a
     * toast and stops before anything is logged or started.
     */
    @Override
    public void onPhotosChosen(List<CropNRotateModel> models, String from, ImageView iv, int position, String query, String collectionId, String category) {
        if (Utils.isActivityFinishing(this)) return;

        if (!Utils.isOnline(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE);
            return;
        }

        CropNRotateModel firstModel = models.get(0);
        AnalyticsEvent.photoSelected(this, templateModel.legacyId, from, Utils.hashUri(firstModel.uriPair.source.uri), AnalyticsEvent.PhotoSelectedFor.Web, 0,
                position, query, collectionId, null);

        // Camera picks get no shared-element transition; otherwise the tapped ImageView is paired
        // with the transition name used by the crop screen.
        Pair<View, String>[] transitionPairs = "camera".equals(from) ? null : new Pair[] {new Pair<>((View)iv, getString(R.string.transition_image_name))};
        try {
            // Exceptions are only logged, so a failed start leaves the chooser open.
            startCropOrUpload(models.toArray(new CropNRotateModel[models.size()]), transitionPairs);
        } catch (Throwable ex) {
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    /**
     * Called by WaitCacheNUploadDialogFragment with the ready models, which are returned unless
     * the activity is already finishing.
     */
    private final WaitCacheNUploadDialogFragment.Callback callback = new WaitCacheNUploadDialogFragment.Callback() {
        @Override
        public void onModelsReady(ArrayList<CropNRotateModel> models) {
            if (Utils.isActivityFinishing(WebPhotoChooserActivity.this)) {
                return;
            }

            CropNRotateModel[] modelsArray = models.toArray(new CropNRotateModel[models.size()]);
            finishWithResult(modelsArray);
        }
    };

    /**
     * The fragment supplies the transition views here, and the call goes straight to
     * startCropOrUpload without the online check or analytics of onPhotosChosen.
     */
    @Override
    @SafeVarargs
    public final void onPhotosChosenWithViews(List<CropNRotateModel> models, Pair<View, String>... transitionViews) {
        try {
            startCropOrUpload(models.toArray(new CropNRotateModel[models.size()]), transitionViews);
        } catch (Throwable ex) {
            Log.e(TAG, "onImageSelected", ex);
        }
    }

    private void startCropOrUpload(CropNRotateModel[] models,
                                   Pair<View, String>[] animated) {
        // Picks are dropped while finishing or when wasResumedRecently() reports true.
        if (Utils.isActivityFinishing(this) || wasResumedRecently()) return;

        if (showCrop) {
            // Request code 7684 is the one onActivityResult matches to read the cropped models
            // back.
            Intent intent = CropNRotateActivity.createIntent(this, mSessionId, templateModel, models.length, models, true);
            ActivityOptionsCompat activityOptions = Utils.makeTransitionOptions(this, animated);
            ActivityCompat.startActivityForResult(this, intent, 7684, activityOptions.toBundle());
        } else {
            // An upload is needed when any model has no remote URI. For example, with three picks
            // of which one lacks a remote URI, all three go through the dialog, while picks that
            // are all remote return at once.
            boolean someNeedUpload = false;
            for (CropNRotateModel model : models) {
                if (model.uriPair.remote == null) {
                    someNeedUpload = true;
                    break;
                }
            }

            if (someNeedUpload) {
                WaitCacheNUploadDialogFragment.newInstance(this, true, mSessionId, models, callback);
            } else {
                finishWithResult(models);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        new StringBuilder("onActivityResult() requestCode=").append(requestCode).append(" resultCode=").append(resultCode);

        // Only a successful crop result that carries the CropNRotateModel extra finishes this
        // activity; a cancelled crop leaves the chooser open.
        if (requestCode == 7684
            && resultCode == RESULT_OK
            && data != null
            && data.hasExtra(CropNRotateModel.TAG)) {

            Bundle extras = data.getExtras();
            CropNRotateModel[] todoModels =
                    (CropNRotateModel[]) Utils.getTypedArray(extras, CropNRotateModel.TAG, CropNRotateModel[].class);

            finishWithResult(todoModels);
        }
    }

    /**
     * Returns the models under CropNRotateModel.TAG, the same key the crop result uses.
     * overridePendingTransition comes after finish so that the slide applies to this exit.
     */
    private void finishWithResult(CropNRotateModel[] todoModels) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(CropNRotateModel.TAG, todoModels);
        setResult(RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public final androidx.appcompat.widget.Toolbar getToolbar() {
        return  toolbar6;
    }
}
