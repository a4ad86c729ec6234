/*
 * Activity for the multi-photo setup screen, started with a ProcessingResultEvent under that
 * event's EXTRA key; the portrait subclass is used on portrait devices. It keeps the event, an
 * expanded flag and a Fixed value across recreation through its Icepick companion. onCreate
 * reports the activity as unsupported and finishes right after base setup.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.portrait.CompositionMultiphotoSetupActivityPortrait;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.utils.Utils;

import icepick.State;

public class CompositionMultiphotoSetupActivity extends ToolbarActivity {

    public static final String TAG = Utils.getTag(CompositionMultiphotoSetupActivity.class);

    @State
    protected ProcessingResultEvent mProcessingResultEvent;

    @State
    protected boolean mMoreExpanded;

    /**
     * Starts as Fixed.create(-1) and is overwritten by the companion whenever a saved bundle is
     * restored.
     */
    @State
    protected Fixed mFixed = Fixed.create(-1);

    @Override
    protected final void setupToolbar() {
        setNavigationIcon(R.drawable.stckr_ic_close);
        setTitleRes(R.string.mixes_multi_title);
    }

    public static Intent createIntent(Context context, ProcessingResultEvent event) {
        Intent intent = new Intent(context, Utils.isPortrait(context) ? CompositionMultiphotoSetupActivityPortrait.class : CompositionMultiphotoSetupActivity.class);
        intent.putExtra(ProcessingResultEvent.EXTRA, event);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, then the unsupported hook, then finish closes the
        // activity.
        super.onCreate(savedInstanceState);
        Utils.onUnsupportedActivity();
        finish();
    }
}
