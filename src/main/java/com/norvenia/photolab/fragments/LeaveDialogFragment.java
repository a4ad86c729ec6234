/*
 * Confirmation dialog shown before leaving a screen. showLeaveDialog stores its flags in the
 * fragment arguments so they survive recreation, and onCreateDialog reads them back. isText
 * chooses between the comments message with a title and the constructor close alert with no title.
 * The negative button leaves through LeaveDialogFragment$1, and the positive button only closes
 * the dialog.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class LeaveDialogFragment extends BaseDialogFragment {
    public static LeaveDialogFragment showLeaveDialog(final Activity activity, boolean isText, boolean fromToolbar) {
        // Returns null and shows nothing when the activity is already dead.
        if (Utils.isDead(activity)) return null;

        LeaveDialogFragment dialog = new LeaveDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("from_toolbar", fromToolbar);
        args.putBoolean("is_text", isText);
        dialog.setArguments(args);

        // The caller must pass an AppCompatActivity, or this cast throws.
        AppCompatActivity compatActivity = (AppCompatActivity) activity;
        Utils.showDialog(compatActivity.getSupportFragmentManager(), dialog, "leave_dialog");
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Without arguments, the flags are unknown, so the fragment dismisses itself and returns
        // the default dialog.
        if (arguments == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        final boolean fromToolbar = arguments.getBoolean("from_toolbar");
        final boolean isText = arguments.getBoolean("is_text");

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setMessage(isText ? R.string.mixes_comments_leave_message : R.string.constructor_close_alert)
                .setNegativeButton(R.string.mixes_comments_leave_leave, new LeaveDialogFragment$1(this, fromToolbar))
                .setPositiveButton(R.string.mixes_comments_leave_stay, null);

        if (isText) {
            builder.setTitle(R.string.mixes_comments_leave_title);
        }
        return builder.create();
    }
}
