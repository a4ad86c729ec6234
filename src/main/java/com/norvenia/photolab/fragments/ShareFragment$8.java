/*
 * Shows the watermark "tap to remove" tip as a toast; ExtendedAsyncImageLoader schedules it 2000
 * ms after the watermark is displayed. The toast appears only while the fragment is alive,
 * ShareTutorialLayout.shouldShow allows it, and the watermark is still removable.
 */
package com.norvenia.photolab.fragments;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.tutorial.ShareTutorialLayout;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastCompat;
import com.norvenia.stickers.utils.toast.ToastType;

class ShareFragment$8 implements Runnable {

    final ShareFragment fragment;

    ShareFragment$8(final ShareFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!Utils.isDead(this.fragment)) {
            ToolbarActivity activity = (ToolbarActivity) this.fragment.getActivity();
            if (ShareTutorialLayout.shouldShow(activity)) {
                if (this.fragment.isWatermarkRemovable(activity)) {
                    ToastCompat toast = Utils.makeToast(activity, R.string.watermark_tap_to_remove, ToastType.TIP);
                    // Gravity 81 is Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, so the toast sits
                    // centred, 200 dp above the bottom edge.
                    toast.setGravity(81, 0, Utils.dpToPx(200));
                    toast.show();
                }
            }
        }
    }
}
