/*
 * Runs when the user confirms leaving. From the toolbar, it first tries up navigation. On a task
 * root screen where Settings asks for it, it also tries up navigation. If neither is handled, it
 * finishes the activity. A dead fragment or an activity that is not a BaseActivity does nothing.
 */
package com.norvenia.photolab.fragments;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;

class LeaveDialogFragment$1 implements DialogInterface.OnClickListener {

    final LeaveDialogFragment fragment;
    final boolean fromToolbar;

    LeaveDialogFragment$1(LeaveDialogFragment fragment, boolean fromToolbar) {
        this.fragment = fragment;
        this.fromToolbar = fromToolbar;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        if (Utils.isDead(fragment)) return;

        FragmentActivity activity = fragment.getActivity();
        if (!(activity instanceof BaseActivity)) {
            return;
        }

        BaseActivity baseActivity = (BaseActivity) activity;
        // A true result from onSupportNavigateUp means navigation was handled, so the activity is
        // not finished.
        if (fromToolbar && baseActivity.onSupportNavigateUp()) {
            return;
        }
        // Covers a system back press on the task root, where finishing would close the app, when
        // Settings enables this handling.
        if (Settings.needHandleBackOnRootScreen(baseActivity) && baseActivity.isTaskRoot() && baseActivity.onSupportNavigateUp()) {
            return;
        }
        baseActivity.finish();
    }
}
