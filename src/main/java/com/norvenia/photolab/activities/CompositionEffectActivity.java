/*
 * Activity for a template's "combos with effect" screen, with a back-arrow toolbar; createIntent
 * chooses the portrait subclass on portrait devices. onCreate reports the activity as unsupported
 * and finishes right after base setup.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionEffectActivityPortrait;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionEffectActivity extends ToolbarActivity {

    @State
    protected TemplateModel mTemplateModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, then the unsupported hook, then finish closes the
        // activity.
        super.onCreate(savedInstanceState);
        Utils.onUnsupportedActivity();
        finish();
    }

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.ic_back);
        setTitleRes(R.string.mixes_combos_with_effect);
    }

    public static Intent createIntent(Context context, TemplateModel templateModel) {
        Intent intent = new Intent(context, Utils.isPortrait(context) ? CompositionEffectActivityPortrait.class : CompositionEffectActivity.class);
        // The template goes under the literal key "template", not under TemplateModel.EXTRA.
        intent.putExtra("template", templateModel);

        return intent;
    }
}
