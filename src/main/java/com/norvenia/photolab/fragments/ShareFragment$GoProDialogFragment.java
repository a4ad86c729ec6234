package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.VideoAdsClient;

/**
 * Offers pro or, failing that, a rewarded video. dismissReason starts as "out_tap", is overwritten
 * by the back key or a button, and is reported exactly once in onDismiss.
 */
public class ShareFragment$GoProDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = Utils.getTag(ShareFragment$GoProDialogFragment.class);
    String dismissReason = "out_tap";

    /**
     * Returns false only for a dead activity. The "shown" event is logged before the dialog is
     * committed.
     */
    public static boolean showGoProDialog(FragmentActivity activity) {
        if (Utils.isDead(activity)) return false;

        ShareFragment.trackShare(activity, true);

        ShareFragment$GoProDialogFragment dialog = new ShareFragment$GoProDialogFragment();
        activity.f().a().a(dialog, TAG).c();

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .a(R.string.watermark_gopro_title)
                .b(R.string.watermark_gopro_text)
                .a(R.string.watermark_gopro_go_pro, this)
                .b(R.string.watermark_gopro_not_now, this)
                .a();
        dialog.setOnKeyListener(new ShareFragment$GoProDialogFragment$1(this));
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!Utils.isDead(this)) {
            FragmentActivity activity = this.getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    this.dismissReason = "yes";
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).openProBanner("watermark");
                    }
                    // dismissAllowingStateLoss still works after state has been saved, for example
                    // when the pro screen opens over this one.
                    this.dismissAllowingStateLoss();
                    return;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    this.dismissReason = "no";
                    // The rewarded-video offer appears only when an ad is already loaded.
                    // Otherwise "no" simply closes the dialog.
                    VideoAdsClient client = activity instanceof ShareActivity ? ((ShareActivity) activity).videoAdsClient : null;
                    if (client != null && client.isLoaded()) {
                        ShareFragment$WatchVideoDialogFragment.showWatchVideoDialog(this.getActivity());
                    }
                    this.dismissAllowingStateLoss();
                }
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Clearing the reason after logging keeps repeated dismiss calls from logging twice.
        if (this.dismissReason != null) {
            // The owner activity is preferred because this fragment may already be detached when
            // the dismiss arrives.
            ShareFragment.trackShareWithReason(dialogInterface instanceof AlertDialog ? ((AlertDialog) dialogInterface).getOwnerActivity() : this.getActivity(), true, this.dismissReason);
            this.dismissReason = null;
        }
        super.onDismiss(dialogInterface);
    }
}
