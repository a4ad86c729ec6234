package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

/**
 * Offers a rewarded video to remove the watermark and logs how the dialog was closed, with wantWM
 * false.
 */
public class ShareFragment$WatchVideoDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = Utils.getTag(ShareFragment$WatchVideoDialogFragment.class);
    String dismissReason = "out_tap";

    /**
     * No liveness check is made here. The caller invokes it from GoPro's click handler, which
     * already checked that the dialog fragment is alive.
     */
    public static boolean showWatchVideoDialog(FragmentActivity activity) {
        ShareFragment.trackShare(activity, false);
        ShareFragment$WatchVideoDialogFragment dialog = new ShareFragment$WatchVideoDialogFragment();
        activity.f().a().a(dialog, TAG).c();
        return true;
    }

    @Override
    public void onPause() {
        // Any pause while the dialog is still open closes it, reported as "orientation_change".
        // After dismissal the reason is null, so a later pause does nothing.
        if (this.dismissReason != null) {
            this.dismissReason = "orientation_change";
            this.dismissAllowingStateLoss();
        }
        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .a(R.string.watermark_rewarded_title)
                .b(R.string.watermark_rewarded_text)
                .a(R.string.watermark_rewarded_yes, this)
                .b(R.string.watermark_rewarded_no, this)
                .a();
        dialog.setOnKeyListener(new ShareFragment$WatchVideoDialogFragment$1(this));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!Utils.isDead(this)) {
            FragmentActivity activity = this.getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    this.dismissReason = "yes";
                    VideoAdsClient client = activity instanceof ShareActivity ? ((ShareActivity) activity).videoAdsClient : null;
                    // The show event is logged before showAd. When no ad is loaded, "yes" only
                    // closes the dialog.
                    if (client != null && client.isLoaded()) {
                        AnalyticsEvent.rewardedVideoShow(activity, ((ShareActivity) activity).mTemplate.legacyId, Settings.getAdMobShareVideoId(activity), ((ShareActivity) activity).destroyAd());
                        client.showAd();
                    }

                    this.dismissAllowingStateLoss();
                    return;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    this.dismissReason = "no";
                    this.dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the reason after logging keeps a second dismiss call from logging twice.
        if (this.dismissReason != null) {
            ShareFragment.trackShareWithReason(dialogInterface instanceof AlertDialog ? ((AlertDialog) dialogInterface).getOwnerActivity() : this.getActivity(), false, this.dismissReason);
            this.dismissReason = null;
        }
        super.onDismiss(dialogInterface);
    }
}
