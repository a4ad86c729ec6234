/*
 * Activity for a composition's info screen, with a close icon and an info title in the toolbar.
 * createIntent sends the composition model under TemplateModel.EXTRA and picks the portrait
 * subclass on portrait devices. onCreate reports the activity as unsupported and finishes right
 * after base setup, and mCompositionModel is kept across recreation by the Icepick companion.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionInfoActivityPortrait;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionInfoActivity extends ToolbarActivity {

    public static final String TAG = Utils.getTag(CompositionInfoActivity.class);

    @State
    protected CompositionModel mCompositionModel;

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_info);
    }

    /**
     * Despite the parameter name, the value passed in is a CompositionModel, stored under the
     * template extra key.
     */
    public static Intent createIntent(Context context, CompositionModel template) {
        Intent intent = new Intent(context, Utils.isPortrait(context) ? CompositionInfoActivityPortrait.class : CompositionInfoActivity.class);
        intent.putExtra(TemplateModel.EXTRA, template);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.onUnsupportedActivity();
        finish();
    }

}
