/*
 * Shows a confirmation dialog before an animated result is applied. The message depends on the
 * isConstructor argument. The apply listener is kept in a plain field rather than in the
 * arguments, so a fragment recreated by the system starts with it null. setApplyListener finds the
 * dialog by TAG to attach a listener again.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class PostprocessingAnimatedDialogFragment extends BaseDialogFragment {

    public static final String TAG = Utils.getTag(PostprocessingAnimatedDialogFragment.class);

    /**
     * Not saved in the arguments or in the state, so it has to be set again through
     * setApplyListener after recreation.
     */
    private DialogInterface.OnClickListener applyListener;

    public static PostprocessingAnimatedDialogFragment newInstance(AppCompatActivity activity, boolean isConstructor,
                                                    DialogInterface.OnClickListener applyListener) {
        // Callers get null when the activity is finishing or destroyed and must check for it.
        if (Utils.isDead(activity)) {
            return null;
        }
        PostprocessingAnimatedDialogFragment fragment = new PostprocessingAnimatedDialogFragment();
        fragment.applyListener = applyListener;
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_constructor", isConstructor);
        fragment.setArguments(bundle);
        Utils.showDialog(activity.getSupportFragmentManager(), fragment, TAG);
        return fragment;
    }

    public static void setApplyListener(AppCompatActivity activity, DialogInterface.OnClickListener applyListener) {
        if (Utils.isDead(activity)) {
            return;
        }
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        // Does nothing when no fragment with TAG exists or the fragment has another type.
        if (dialog instanceof PostprocessingAnimatedDialogFragment) {
            ((PostprocessingAnimatedDialogFragment) dialog).applyListener = applyListener;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments the fragment dismisses itself and returns the superclass's default
        // dialog.
        if(getArguments() == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final boolean isConstructor = getArguments().getBoolean("is_constructor");
        final int messageResId =
                isConstructor ? R.string.constructor_video_apply_alert
                              : R.string.postprocessing_video_apply_alert;
        final Context context = getContext();
        // The negative button has no listener and just closes the dialog; the positive button
        // passes applyListener through, which may be null.
        return new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setMessage(messageResId)
                .setPositiveButton(R.string.postprocessing_ask_animated_apply, applyListener)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
