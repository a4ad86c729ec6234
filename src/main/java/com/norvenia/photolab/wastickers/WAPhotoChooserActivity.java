/*
 * Shows the shared camera photo chooser with a constructor chooser fragment and hands the photos
 * the user picks back to the caller. onCreate reads the flag and installs the fragment only on
 * first creation. Both selection callbacks end in onPhotosChosen, which logs analytics, puts the
 * models into the result intent and finishes the activity.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;

import com.norvenia.aiportraits.R;
import com.norvenia.camera.activities.CameraPhotoChooserActivity;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.fragments.ConstructorPhotoChooserFragment;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.StubModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Photo chooser for WhatsApp stickers. The "isChange" extra from createIntent is read back in
 * onCreate. The chosen photos go back as CropNRotateModel[] under CropNRotateModel.TAG with
 * RESULT_OK.
 */
public class WAPhotoChooserActivity extends CameraPhotoChooserActivity implements PhotoChooserPagerFragment.PhotoChooserListener {

    public static final String TAG = Utils.getTag(WAPhotoChooserActivity.class);

    /**
     * Stays false when the intent is null or lacks the extra.
     */
    private boolean isChange;

    public static Intent createIntent(Context context, boolean isChange) {
        Intent intent = new Intent(context, WAPhotoChooserActivity.class);
        intent.putExtra("isChange", isChange);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            isChange = intent.getBooleanExtra("isChange", false);
        }

        // As in WebPhotoChooserActivity: the chooser is added once; after recreation the fragment
        // manager restores it.
        FragmentManager fm = getSupportFragmentManager();
        // The content frame is already filled after recreation, so the check prevents stacking a
        // second chooser on top of the restored one.
        if (fm.findFragmentById(R.id.content_frame) == null) {
            // Each fresh creation starts a new session id and passes a stub template built from
            // the photo chooser template id.
            fm.beginTransaction().replace(R.id.content_frame,
                    ConstructorPhotoChooserFragment.newInstance(BaseEvent.newSessionId(),
                            new StubModel(TemplateModel.PHOTO_CHOOSER_TEMPLATE_ID, "photo_chooser")),
                    ConstructorPhotoChooserFragment.TAG).commitAllowingStateLoss();
        }
    }

    @Override
    public void onPhotosChosen(java.util.List<CropNRotateModel> models, String from, ImageView iv, int position, String query, String collectionId, String category) {
        // Once the activity is finishing, neither analytics nor a result is recorded.
        if (Utils.isActivityFinishing(this)) return;
        trackPhotoSelection(false);
        Intent resultIntent = new Intent();
        // The list is turned into a typed array so the whole selection travels as a single extra.
        resultIntent.putExtra(CropNRotateModel.TAG, models.toArray(new CropNRotateModel[models.size()]));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    @SafeVarargs
    public final void onPhotosChosenWithViews(java.util.List<CropNRotateModel> models, Pair<View, String>... transitionViews) {
        // Transition views are dropped, and the remaining arguments become null or 0, so both
        // callbacks produce the same result intent.
        onPhotosChosen(models, null, null, 0, null, null, null);
    }

    @Override
    public final void trackPhotoSelection(boolean isFaceDetected) {
        // The face-detection flag is ignored, so every selection logs the same "select_photo"
        // action.
        AnalyticsEvent.photoChooserAction(this, "select_photo");
    }
}
