/*
 * Shows a confirmation dialog asking whether to buy or install stickers, optionally for a single
 * item identified by a URI. showAskDialog packs the choice, the URI and the chosen strings into
 * the fragment arguments, and onCreateDialog reads them back to build the alert. Button clicks
 * return through the listener with those same arguments, which isBuy and getUri decode. The
 * listener is a plain field rather than an argument, so findExisting lets a caller reattach it to
 * a dialog the fragment manager already holds under the same tag.
 */
package com.norvenia.stickers.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;

public class AskDialogFrag extends BaseDialogFragment {
    /**
     * The handler acts only on the positive and negative buttons, so a neutral click just closes
     * the dialog.
     */
    private DialogInterface.OnClickListener clickListener = new AskDialogFrag$1(this);

    public static void showAskDialog(AppCompatActivity activity, boolean buy, Uri uri, AskDialogFrag.PositiveClickListener listener) {
        if (Utils.isActivityDead(activity)) return;

        Bundle args = new Bundle();
        args.putBoolean("buy", buy);
        if (uri != null) {
            args.putParcelable("uri", uri);
        }
        String positiveButton = activity.getString(buy ? R.string.stickers_buy : R.string.stickers_install);
        // Picks one of four messages, buy or install, each with a single-item form when a URI is
        // given; e.g. buy=false with a URI picks stickers_ask_to_load_one.
        String message = activity.getString(buy ? (uri != null ? R.string.stickers_buy_ask_to_buy_one : R.string.stickers_buy_ask_to_buy) : (uri != null ? R.string.stickers_ask_to_load_one : R.string.stickers_ask_to_load));
        args.putString("message", message);
        args.putString("positive_button", positiveButton);

        AskDialogFrag dialogFragment = new AskDialogFrag();
        // Set directly rather than stored in the arguments, so a recreated fragment lacks it until
        // findExisting sets it again.
        dialogFragment.listener = listener;
        dialogFragment.setArguments(args);
        dialogFragment.show(activity.getSupportFragmentManager(), "AskDialogFrag");
    }

    public static boolean isBuy(Bundle args) {
        return args != null && args.getBoolean("buy");
    }

    public static Uri getUri(Bundle args) {
        if (args == null || !args.containsKey("uri")) {
            return null;
        } else {
            return args.getParcelable("uri");
        }
    }

    AskDialogFrag.PositiveClickListener listener;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String positiveButton = (getArguments() != null ? getArguments().getString("positive_button") : null);
        String message = (getArguments() != null ? getArguments().getString("message") : null);
        String title = (getArguments() != null ? getArguments().getString("title") : null);
        String neutralButton = (getArguments() != null ? getArguments().getString("neutral_button") : null);
        // Keys absent from the arguments come out null or false; showAskDialog writes only message
        // and positive_button.
        boolean neutralButtonEnable = (getArguments() != null ? getArguments().getBoolean("neutral_button_enabled", false) : false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.Theme_Stckr_Dialog);
        builder = builder.setTitle(title);
        builder = builder.setMessage(message);
        builder = builder.setPositiveButton(positiveButton, this.clickListener);
        builder = builder.setNegativeButton(R.string.stickers_dialog_cancel, this.clickListener);
        if (!TextUtils.isEmpty(neutralButton)) {
            builder.setNeutralButton(neutralButton, clickListener);
        }
        AlertDialog alertDialog = builder.create();
        // The neutral button is disabled unless neutral_button_enabled is true, and only when the
        // created dialog returns that button.
        if(!TextUtils.isEmpty(neutralButton) && !neutralButtonEnable) {
            Button btn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if(btn != null)
            {
                btn.setEnabled(false);
            }
        }
        return alertDialog;
    }

    public static AskDialogFrag findExisting(AppCompatActivity activity, AskDialogFrag.PositiveClickListener listener) {
        AskDialogFrag dialogFragment = null;

        // Looks up by the tag showAskDialog uses and gives null when nothing is there or the
        // fragment is another type.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("AskDialogFrag");
        if (fragment instanceof AskDialogFrag) {
            dialogFragment = (AskDialogFrag) fragment;
        }

        if (dialogFragment != null) {
            dialogFragment.listener = listener;
        }

        return dialogFragment;
    }

    public interface PositiveClickListener {
        void onPositive(Bundle args);
        void onNegative();
    }
}
