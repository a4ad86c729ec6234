/*
 * Asks whether to watch a rewarded video and decides whether the owning activity finishes.
 * shouldFinishOwner starts true, so the back key, the negative button or a pause of the dialog all
 * lead to a dismissal that finishes the owner. The positive button clears the flag, shows the
 * video if the chooser's ad client has one loaded, and dismisses without finishing. onDismiss acts
 * on the flag once and then resets it.
 */
package com.norvenia.photolab.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class ProCompositionWatchVideoDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = Utils.getTag(ProCompositionWatchVideoDialogFragment.class);

    boolean shouldFinishOwner = true;

    public static boolean show(FragmentActivity activity) {
        // Returns false without adding anything when the activity is dead; commitAllowingStateLoss
        // lets the add go through even after state was saved, though it may then be lost on
        // restoration.
        if (Utils.isActivityDead(activity)) return false;
        final ProCompositionWatchVideoDialogFragment f = new ProCompositionWatchVideoDialogFragment();
        final FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        t.add(f, TAG);
        t.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onPause() {
        if (shouldFinishOwner) {
            // Dismissing here while the flag is true reaches onDismiss, which finishes the owner
            // activity.
            dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        final DialogInterface.OnKeyListener analyticsBackKeyListener = new BaseDialogFragment.OnAnalyticsBackKeyListener(this);
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(analyticsBackKeyListener)
                .setTitle(R.string.pro_composition_rewarded_title)
                .setMessage(R.string.pro_composition_rewarded_text)
                .setPositiveButton(R.string.watermark_rewarded_yes, this)
                .setNegativeButton(R.string.watermark_rewarded_no, this)
                .create();

        // Replaces the builder's key listener while still calling it; returning false leaves the
        // back key unconsumed, so the dialog's own handling still cancels it.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                analyticsBackKeyListener.onKey(dialog, keyCode, event);
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    shouldFinishOwner = true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Utils.isFragmentDead(this)) return;

        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                shouldFinishOwner = false;

                final FragmentActivity activity = getActivity();
                // Only a NewPhotoChooserActivity supplies a video client; with no client, or no
                // loaded ad, the dialog is still dismissed and the owner stays open.
                final VideoAdsClient videoAdsClient = activity instanceof NewPhotoChooserActivity? ((NewPhotoChooserActivity) activity).videoAdsClient : null;
                if (videoAdsClient != null && videoAdsClient.isLoaded()) {
                    AnalyticsEvent.trackRewardedVideoShow(activity, "pro_combo", Settings.getAdMobShareVideoId(activity), "pro_combo");
                    videoAdsClient.showAd();
                }
                dismissAllowingStateLoss();
                break;
            case Dialog.BUTTON_NEGATIVE:
                shouldFinishOwner = true;
                dismissAllowingStateLoss();
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (shouldFinishOwner) {
            shouldFinishOwner = false;

            // Prefers the dialog's owner activity and falls back to the fragment's activity; when
            // both are null nothing is finished.
            final Activity activity = dialog instanceof AlertDialog? ((AlertDialog) dialog).getOwnerActivity() : getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
        super.onDismiss(dialog);
    }
}
