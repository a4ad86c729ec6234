/*
 * Lists the reposts of a composition, opened through createIntent, or createDeepLinkIntent when
 * reached from a deep link. For a deep-link launch, Up navigation goes to NewPhotoChooserActivity
 * in a fresh task instead of the usual parent. As shown, onCreate calls Utils.unsupportedAction
 * and finishes straight away.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionRepostsActivityPortrait;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionRepostsActivity extends ToolbarActivity {

    public static final String TAG = Utils.getShortTag(CompositionRepostsActivity.class);

    @State
    protected CompositionModel mCompositionModel;
    /**
     * May be null; getSupportParentActivityIntent checks for null before unboxing it.
     */
    @State
    protected Boolean mFromDeepLink;


    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_reposts);
    }

    public static Intent createIntent(Context context, CompositionModel compositionModel) {
        Intent intent = new Intent(context, Utils.shouldHoldPortraitOrientation(context) ?
                CompositionRepostsActivityPortrait.class : CompositionRepostsActivity.class);
        // The composition is stored under TemplateModel.EXTRA even though it is a
        // CompositionModel.
        intent.putExtra(TemplateModel.EXTRA, compositionModel);
        return intent;
    }

    public static Intent createDeepLinkIntent(Context context, CompositionModel compositionModel) {
        Intent intent = createIntent(context, compositionModel);
        // Marks the launch so getSupportParentActivityIntent builds the deep-link parent.
        intent.putExtra("from_deep_link", true);
        return intent;
    }

    @Override
    public final Intent getSupportParentActivityIntent() {
        // Either the saved flag or the intent extra selects the deep-link path. NEW_TASK together
        // with CLEAR_TOP starts the chooser at the root of a task instead of going back into an
        // unrelated stack.
        if ((mFromDeepLink != null && mFromDeepLink) || (getIntent() != null && getIntent().getBooleanExtra("from_deep_link", false))) {
            Intent intent = NewPhotoChooserActivity.createIntent(this, mCompositionModel);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return intent;
        }

        return super.getSupportParentActivityIntent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.unsupportedAction();
        finish();
    }

}
