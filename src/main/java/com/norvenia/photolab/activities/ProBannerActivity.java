/*
 * Shows the pro purchase screen and starts the purchase at once, unless BillingWrapper already
 * reports pro as stored; in that case it brings an existing MainActivity forward and closes. The
 * screen closes on any of these: a completed purchase through onProVersionJustBought, a
 * BillingCancelledEvent delivered on the main thread, a click handled by onViewClick, or a resume
 * that finds pro already stored.
 */
package com.norvenia.photolab.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.events.BillingCancelledEvent;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.utils.Utils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProBannerActivity extends BaseActivity {

    public static final String TAG = Utils.tagOf(ProBannerActivity.class);

    /**
     * Delegates to createIntent, so both produce the same explicit intent.
     */
    public static Intent buildIntent(Context context) {
        return createIntent(context);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, ProBannerActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (BillingWrapper.isProStored(this)) {
            Intent main = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops the
            // activities above it, instead of stacking a new copy.
            main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
            finish();
        } else {
            setContentView(R.layout.purchase_activity);
            purchase(null, "go_pro");
        }
    }

    @Override
    protected final void onProVersionJustBought(boolean isAnimAllowed, boolean failWhenCannotNotify, boolean showCongrats) {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BillingWrapper.isProStored(this)) {
            finish();
        }
    }

    public void onViewClick(View v) {
        if (isFinishedOrDestroyed()) {
            return;
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(BillingCancelledEvent event) {
        finish();
    }
}
