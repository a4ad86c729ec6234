/*
 * Rate-us dialog that showIfNeeded adds after every sixth counted result, unless the stored app
 * version code shows the user already went to the store in this version. The counter and the rated
 * version live in the activity's private preferences. Answering with either button or cancelling
 * the dialog finishes the hosting activity.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class RateUsDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener
{
    public static final String logTag = Utils.getTag(RateUsDialogFragment.class);

    /**
     * Returns true only when it added the dialog.
     */
    public static boolean showIfNeeded(FragmentActivity act, boolean resultWithRoll)
    {
        if (Utils.isActivityDead(act)) return false;

        int currentVersion = 0;
        try
        {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            currentVersion = pInfo.versionCode;
        } catch (Throwable e)
        {
            Log.e(logTag, "show", e);
        }
        int dialogVersion = act.getPreferences(Context.MODE_PRIVATE).getInt(logTag, 0);

        // A rating stores the version code under logTag, so the dialog is suppressed until the
        // version code grows. If the package info lookup fails, both sides are 0 and nothing is
        // shown.
        if (dialogVersion >= currentVersion)
        {
            return false; // already rated in this version
        }

        SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);

        final String RESULT_COUNTER = "result_counter";
        final int showEvery = 6;

        // The counter starts at 1 when absent, so the first call yields 2. The first multiple of
        // six is reached on the fifth call (2, 3, 4, 5, 6), the next on the eleventh (12), and so
        // on.
        int currentCount = prefs.getInt(RESULT_COUNTER, 1) + 1;
        boolean enough = (currentCount % showEvery == 0);

        // When a showing falls due during a roll result, this returns before saving, so the
        // counter stays one short and the next call lands on the same multiple again.
        if (resultWithRoll && enough)
        {
            return false;
        }

        prefs.edit().putInt(RESULT_COUNTER, currentCount).apply();

        if (enough)
        {
            RateUsDialogFragment fragment = new RateUsDialogFragment();
            // State loss is allowed so that adding after onSaveInstanceState does not throw.
            act.getSupportFragmentManager().beginTransaction().add(fragment, logTag).commitAllowingStateLoss();
            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_text)
                .setPositiveButton(R.string.rate_button, this)
                .setNegativeButton(R.string.skip_button, this)
                .create();
    }

    public void onClick(@NonNull DialogInterface dialog, int which)
    {
        if (Utils.isDead(this)) return;

        Activity activity = getActivity();
        AnalyticsEvent.rateUsDialogAction(activity, which == DialogInterface.BUTTON_POSITIVE ? "accept" : "skip");

        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                try
                {
                    // The version is recorded only after the store intent starts. If no store
                    // activity exists, the error is shown and the dialog may appear again later.
                    startActivity(BuildConfig.MARKET.getMarketIntent(activity, activity.getPackageName(), "result", "rate_us_dialog"));

                    int currentVersion = 0;
                    try
                    {
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        currentVersion = pInfo.versionCode;
                    } catch (Throwable e)
                    {
                        Log.e(logTag, "onClick", e);
                    }

                    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                    if (!(prefs.contains(logTag) && prefs.getInt(logTag, 0) == currentVersion))
                    {
                        prefs.edit().putInt(logTag, currentVersion).apply();
                    }

                } catch (ActivityNotFoundException e)
                {
                    ErrorLocalization.showError(activity, logTag, e);
                }

                //no break
            case DialogInterface.BUTTON_NEGATIVE:
                // Accept falls through to here, so both buttons dismiss; afterwards any click
                // finishes the activity.
                dismissAllowingStateLoss();
                break;
        }
        finishActivity();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog)
    {
        super.onCancel(dialog);
        // A back press or outside cancel finishes the activity too, the same as a click.
        finishActivity();
    }

    private void finishActivity()
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.finish();
        }
    }
}
