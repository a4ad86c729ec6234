/*
 * Shows a warning dialog with proceed and abort buttons and a switch that turns off future
 * showings, logging each interaction to analytics under the dialog name "un". show checks a
 * settings flag and a stored preference before adding the dialog, and returns whether it was
 * shown. The host's Callback hears about cancels and button clicks. It is held only in a field
 * rather than in the arguments, and setCallback replaces it on the instance found by tag.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class NationsWarningDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String logTag = Utils.getLogTag(NationsWarningDialogFragment.class);
    //args
    String uid;
    /**
     * Read from the arguments; when true, the dialog dismisses itself in onPause.
     */
    private boolean dismissOnPause;
    private Callback callback;

    public static boolean show(FragmentActivity activity, long uid, boolean dismissOnPause, Callback callback) {
        // There are two gates: the settings flag, then the don't-show preference, which defaults
        // to true when never written.
        if (!Settings.isShowNationsWarning(activity)) return false;

        SharedPreferences preferences = activity
                .getSharedPreferences(PermissionHelper.PREFS_NAME, Context.MODE_PRIVATE);
        if (!preferences.getBoolean("show_nations_warning", true))
            return false;

        // analytics
        AnalyticsEvent.dialogShown(activity, "un", Long.toString(uid));
        // show

        NationsWarningDialogFragment fragment = new NationsWarningDialogFragment();
        Bundle args = new Bundle();
        args.putLong(Intent.EXTRA_UID, uid);
        args.putBoolean("dismiss_on_pause", dismissOnPause);
        fragment.setArguments(args);
        fragment.callback = callback;
        // commitAllowingStateLoss lets the add run even after the activity has saved its state, at
        // the risk of the dialog not being restored.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, logTag).commitAllowingStateLoss();

        return true;
    }

    public static void setCallback(FragmentActivity activity, Callback callback) {
        if (Utils.isFinishedOrDestroyed(activity)) return;

        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(logTag);
        if (fragment instanceof NationsWarningDialogFragment) {
            ((NationsWarningDialogFragment) fragment).callback = callback;
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.nations_warning_dialog, null, false);

        Bundle args = getArguments();
        // With no arguments the uid is "-1"; it is the label sent with every analytics event from
        // this dialog.
        this.uid = Long.toString(args != null ? args.getLong(Intent.EXTRA_UID, -1) : -1);
        this.dismissOnPause = args != null && args.getBoolean("dismiss_on_pause");

        SwitchCompat dontShowSwitch = view.findViewById(R.id.nations_warning_switch);
        // Checking the switch stores false, so later calls to show return false without displaying
        // anything.
        dontShowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isFinishedOrDestroyed(this)) return;
            Context context = getContext();
            AnalyticsEvent.dialogDontShowChecked(context, "un", uid, isChecked);
            // это специально, что показать это значит убрать
            context.getSharedPreferences(PermissionHelper.PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("show_nations_warning", !isChecked)
                    .apply();
        });

        AlertDialog dialog = new AlertDialog.Builder(getContext(),
                R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this) {
                    @Override
                    protected final boolean handleBackKey() {
                        if (Utils.isFinishedOrDestroyed(NationsWarningDialogFragment.this))
                            return false;
                        AnalyticsEvent.dialogButtonClicked(NationsWarningDialogFragment.this.getContext(), "un", uid, "back_button");
                        return true;
                    }
                })
                .setTitle(R.string.nations_warning_title)
                .setView(view)
                .setPositiveButton(R.string.nations_proceed, this)
                .setNegativeButton(R.string.nations_abort, this)
                .create();
        // Taps outside the dialog do not cancel it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onPause() {
        if (dismissOnPause) {
            dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel, unlike a button press, reaches the callback as onCancelled.
        super.onCancel(dialog);

        if (callback != null) {
            callback.onCancelled();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Utils.isFinishedOrDestroyed(this)) return;

        // Any button other than positive is logged as back.
        AnalyticsEvent.dialogButtonClicked(getContext(), "un", uid, which == DialogInterface.BUTTON_POSITIVE ? "proceed" : "back");

        // Both buttons dismiss; the callback still receives which, so the host decides what
        // proceeding means.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
                dismissAllowingStateLoss();
                break;
        }
        if (callback != null) {
            callback.onButtonClicked(which);
        }
    }

    public interface Callback {
        void onCancelled();
        void onButtonClicked(int which);
    }

}
