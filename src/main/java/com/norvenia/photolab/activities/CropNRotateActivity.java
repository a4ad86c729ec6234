/*
 * Crop-and-rotate screen. The intent carries the session id, template, photo count, selected
 * models and an upload-wait flag. On first creation these extras are kept in mExtras, with
 * show_fab_immediately defaulting to true. The same Bundle becomes the arguments of a
 * CropNRotateMultiFragment when count is above 1, otherwise of a CropNRotateFragment. Both are
 * stored under CropNRotateFragment.TAG. finishAfterTransition clears the nextButton animation of a
 * CropNRotateFragment before leaving.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.Animation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CropNRotateActivityPortrait;
import com.norvenia.photolab.fragments.CropNRotateFragment;
import com.norvenia.photolab.fragments.CropNRotateMultiFragment;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CropNRotateActivity extends UploaderSensitiveActivity {

    public static final String TAG = Utils.getShortTag(CropNRotateActivity.class);

    @State
    protected Bundle mExtras;

    public static Intent createIntent(Context context, double sessionId, TemplateModel templateModel, int count, CropNRotateModel[] selectedModels) {
        // The short form launches with waitForUpload set to false.
        return createIntent(context, sessionId, templateModel, count, selectedModels, false);
    }

    public static Intent createIntent(Context context, double sessionId, TemplateModel templateModel, int count, CropNRotateModel[] selectedModels, boolean waitForUpload) {
        Intent intent = new Intent(context, Utils.shouldHoldPortraitOrientation(context) ?
                CropNRotateActivityPortrait.class : CropNRotateActivity.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, templateModel);
        intent.putExtra("count", count);
        // The selected models travel as an array under CropNRotateModel.TAG.
        intent.putExtra(CropNRotateModel.TAG, selectedModels);
        intent.putExtra("wait_for_upload", waitForUpload);
        return intent;
    }

    @Override
    protected final void setupToolbar() {
        // The base toolbar setup runs first, and the title is set after it.
        super.setupToolbar();
        setTitleRes(R.string.crop_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The extras are captured once; after recreation, mExtras comes from the saved state
            // instead.
            mExtras = intent.getExtras();

            // show the fab immediately unless the caller set it explicitly
            if (mExtras != null && !mExtras.containsKey("show_fab_immediately")) {
                // The default is written to both the intent and mExtras, so getIntent() and the
                // fragment arguments agree. A caller that passed false keeps false.
                intent.putExtra("show_fab_immediately", true);
                mExtras.putBoolean("show_fab_immediately", true);
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(CropNRotateFragment.TAG);
        // On first creation the fragment is always replaced; after recreation it is rebuilt only
        // when none is found under the tag.
        if (fragment == null || savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            // getInt returns 0 for a missing key. For example, count 3 picks the multi fragment,
            // while a count of 1, 0 or no count at all picks the single one.
            if (mExtras.getInt("count") > 1) {
                fragment = new CropNRotateMultiFragment();
            } else {
                fragment = new CropNRotateFragment();
            }
            fragment.setArguments(mExtras);
            // Both fragment types use the same tag, so findFragmentByTag finds whichever one was
            // added.
            ft.replace(R.id.content_frame, fragment, CropNRotateFragment.TAG).commit();
        }
    }

    @Override
    public void finishAfterTransition() {
        // Only a fragment that is a CropNRotateFragment with a non-null nextButton is touched. Its
        // animation listener is removed and the animation cleared before the exit transition runs.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CropNRotateFragment.TAG);
        if (fragment instanceof CropNRotateFragment) {
            CropNRotateFragment fragment1 = (CropNRotateFragment) fragment;
            if (fragment1.nextButton != null) {
                Animation animation = fragment1.nextButton.getAnimation();
                if (animation != null) {
                    animation.setAnimationListener(null);
                }
                fragment1.nextButton.clearAnimation();
            }
        }
        super.finishAfterTransition();
    }

}
