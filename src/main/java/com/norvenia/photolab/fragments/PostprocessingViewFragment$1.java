package com.norvenia.photolab.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.photolab.utils.Utils;

/**
 * If the fragment is alive, hosted by PostprocessingActivity and holding a result, a click calls
 * applyResult(false) on the activity.
 */
class PostprocessingViewFragment$1 implements View.OnClickListener {
    final PostprocessingViewFragment fragment;

    PostprocessingViewFragment$1(PostprocessingViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (!Utils.isDead(this.fragment)) {
            FragmentActivity activity = this.fragment.getActivity();
            if ((activity instanceof PostprocessingActivity) && this.fragment.mResultInfo != null) {
                ((PostprocessingActivity) activity).applyResult(false);
            }
        }
    }
}
