/*
 * Comments screen for one composition. createIntent packs the model under TemplateModel.EXTRA and
 * switches to the portrait subclass when orientation must be held; createIntentWithComment adds
 * the comment as JSON plus a from_deep_link extra. onCreate finishes the activity right after the
 * base setup. Deep-link state chooses both the toolbar icon and the up target.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionCommentsActivityPortrait;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.controls.Toolbar;
import com.norvenia.photolab.fragments.CompositionCommentFragment;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionCommentsActivity extends ToolbarActivity {

    public static final String TAG3 = Utils.getTag(CompositionCommentsActivity.class);

    @State
    protected CompositionModel mCompositionModel;
    @State
    protected Boolean mFromDeepLink;

    public Toolbar toolbar2;

    public static Intent createIntent(Context context, CompositionModel compositionModel) {
        Class<?> cls = CompositionCommentsActivity.class;
        if (Utils.shouldHoldPortraitOrientation(context)) {
            cls = CompositionCommentsActivityPortrait.class;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra(TemplateModel.EXTRA, compositionModel);
        return intent;
    }

    public static Intent createIntentWithComment(Context context, CompositionModel compositionModel, CompositionAPI.Comment comment) {
        Intent intent = createIntent(context, compositionModel);
        intent.putExtra("comment_json", RestClient.getGson().toJson(comment));
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    @Override
    protected final int getContainerLayoutRes() {
        return R.layout.activity_comments;
    }

    @Override
    protected final void setupToolbar() {
        setTitleRes(R.string.mixes_comments);
        // The back arrow shows only when the flag is true; null and false both give the close
        // icon.
        setNavigationIcon(mFromDeepLink != null && mFromDeepLink ? R.drawable.ic_back : R.drawable.stckr_ic_close);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Utils.collapseStatusBar();
        finish();
    }

    @Override
    protected final void onDrawerOpened() {
        super.onDrawerOpened();
        // Skips the lookup once the activity is finishing or destroyed; the keyboard is hidden
        // only when the fragment found under CompositionCommentFragment.TAG has that type.
        if (Utils.isFinishedOrDestroyed(this)) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(CompositionCommentFragment.TAG);
        if (fragment instanceof CompositionCommentFragment) {
            ((CompositionCommentFragment) fragment).hideKeyboard();
        }
    }


    @Override
    public final Intent getSupportParentActivityIntent() {
        // A deep link counts if either the restored flag or the launch intent's from_deep_link
        // extra is true; the base parent lookup applies only when neither is.
        if (mFromDeepLink == null || !mFromDeepLink) {
            Intent intent = getIntent();
            if (intent == null || !intent.getBooleanExtra("from_deep_link", false)) {
                return super.getSupportParentActivityIntent();
            }
        }

        Intent intent = NewPhotoChooserActivity.createIntent(this, mCompositionModel);
        // Up from a deep link opens the photo chooser for this composition; with these flags, an
        // existing chooser in the target task comes forward with the activities above it cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    public final androidx.appcompat.widget.Toolbar getToolbar() {
        return toolbar2;
    }
}
