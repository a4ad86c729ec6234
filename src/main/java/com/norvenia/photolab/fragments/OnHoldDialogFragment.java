/*
 * Tells the user a subscription is on hold and offers to open the Play Store subscription page for
 * its sku, with a don't-show switch. show logs the display and always returns true. The sku and
 * purchase token travel in the arguments and are read back in onCreateDialog. Every button press
 * logs the choice and dismisses the dialog. If the switch is checked at that moment, an empty
 * last-purchase JSON is also stored and a dont_show_anymore action is logged.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.inapp.SecurityCache;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.Locale;

public class OnHoldDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String logTag = Utils.getLogTag(OnHoldDialogFragment.class);
    //args
    String sku;
    private String token;
    /**
     * Kept as a field so onClick can read its checked state; its listener only logs toggles.
     */
    private SwitchCompat dontShowSwitch;

    public static boolean show(FragmentActivity activity, String name, String token) {
        AnalyticsEvent.dialogShown(activity, "subscription_onhold", name);

        OnHoldDialogFragment fragment = new OnHoldDialogFragment();
        Bundle args = new Bundle();
        args.putString("sku", name);
        args.putString("token", token);
        fragment.setArguments(args);
        Utils.showDialog(activity.getSupportFragmentManager(), fragment, logTag);

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.on_hold_warning_dialog, null, false);

        Bundle args = getArguments();
        sku = args != null ? args.getString("sku") : null;
        token = args != null ? args.getString("token") : null;

        dontShowSwitch = view.findViewById(R.id.on_hold_warning_switch);
        dontShowSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (Utils.isFinishedOrDestroyed(this)) return;
            Context context = getContext();
            AnalyticsEvent.dialogDontShowChecked(context, "subscription_onhold", sku, isChecked);
        });

        // setCancelable(false) together with setCanceledOnTouchOutside(false) leaves the two
        // buttons as the only way to close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(getContext(),
                R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setTitle(R.string.on_hold_warning_title)
                .setView(view)
                .setPositiveButton(R.string.on_hold_warning_proceed, this)
                .setNegativeButton(R.string.on_hold_warning_abort, this)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Utils.isFinishedOrDestroyed(this)) return;
        Context context = getContext();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A failure to start the activity, such as no app handling the URL, is only printed;
            // the dialog still logs and dismisses.
            try {
                // Locale.US keeps the formatting independent of the device locale; a null sku is
                // formatted as the text "null".
                Uri uri = Uri.parse(String.format(Locale.US, "https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        sku, context.getPackageName()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                BillingWrapper.resetLastInventoryQueryTime();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // The switch is read at click time, so it takes effect with either button.
        if (dontShowSwitch != null && dontShowSwitch.isChecked()) {
            SecurityCache.saveLastPurchaseJson(context, "");
            AnalyticsEvent.subscriptionAction(context, sku, token, "dont_show_anymore");
        }

        AnalyticsEvent.dialogButtonClicked(context, "subscription_onhold", sku, which == DialogInterface.BUTTON_POSITIVE ? "settings" : "skip");
        dismissAllowingStateLoss();
    }
}
