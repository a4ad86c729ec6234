/*
 * Click handler for the share button in the published-combo dialog. It logs a dialog action,
 * launches the share intent prepared by the fragment, and then dismisses the dialog.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

class CreatedDialogFragment$1 implements View.OnClickListener {
    final CreatedDialogFragment fragment;
    final Context context;
    final Intent intent;

    CreatedDialogFragment$1(CreatedDialogFragment fragment, Context context, Intent intent) {
        this.fragment = fragment;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFragmentDead(this.fragment)) {
            return;
        }
        // Any failure is logged instead of crashing, for example when no activity accepts the
        // intent. Because the dismiss call comes after startActivity, it is skipped in that case
        // and the dialog stays open.
        try {
            AnalyticsEvent.comboPublishedDialogAction(this.context, this.fragment.composition.id, "facebook", this.fragment.analyticsType);
            this.fragment.startActivity(this.intent);
            this.fragment.dismissAllowingStateLoss();
        } catch (Throwable e) {
            AnalyticsUtils.logException(e, this.context);
            e.printStackTrace();
        }

    }
}
