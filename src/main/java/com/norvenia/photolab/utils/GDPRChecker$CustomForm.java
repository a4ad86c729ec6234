package com.norvenia.photolab.utils;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.fragments.GDPRCustomDialogFragment;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

class GDPRChecker$CustomForm implements GDPRChecker$GDPRForm {
    final GDPRChecker checker;

    GDPRChecker$CustomForm(GDPRChecker checker) {
        this.checker = checker;
    }

    @Override
    public final void show(BaseActivity activity) {
        // True marks the custom form in analytics; the AdMob form passes false.
        AnalyticsEvent.gdprFormShown(activity, true);
        GDPRCustomDialogFragment.show(activity);
    }

    @Override
    public final boolean dismiss2() {
        BaseActivity activity = this.checker.getActivity();
        // False when the activity is gone or no custom dialog is showing.
        return activity != null && GDPRCustomDialogFragment.dismissIfShown(activity);
    }
}
