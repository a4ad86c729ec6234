/*
 * Shows a full-screen tutorial web page as a dialog, with an opt-out that is remembered per URL.
 * showIfNeeded checks that the device is online, that the URL is not empty and that the shared
 * preference for getPrefKey(url) is still true; only then does it add the fragment, passing the
 * url and template id as arguments. onCreateDialog loads the page in a JavaScript-enabled WebView.
 * The checkbox sets mDontShowAgain, and the got-it button then stores false under the same key, so
 * later showIfNeeded calls return false. trackResult logs the outcome both from the got-it button
 * and from a cancel.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.ErrorWrapperWebViewClient;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.utils.PermissionHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import icepick.State;

public class PhotoChooserWebTutorialDialogFragment extends BaseDialogFragment {

    public static final String TAG = Utils.getTag(PhotoChooserWebTutorialDialogFragment.class);

    @State
    protected boolean mDontShowAgain;

    /**
     * Null until onCreateDialog copies it from the arguments; it is only used as a label in
     * analytics events.
     */
    String templateLegacyId;

    /**
     * Returns true only when the dialog was added; the preference defaults to true, so a URL that
     * was never opted out of is shown.
     */
    public static boolean showIfNeeded(FragmentActivity activity, String url, String templateLegacyId) {
        if (Utils.isOnline(activity) && !Utils.isEmpty(url)) {
            final SharedPreferences prefs = activity.getSharedPreferences(PermissionHelper.PREFS_NAME, Context.MODE_PRIVATE);
            final boolean showHint = prefs.getBoolean(getPrefKey(activity, url), true);

            if (!showHint) return false;

            PhotoChooserWebTutorialDialogFragment dialog = new PhotoChooserWebTutorialDialogFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("template_legacy_id", templateLegacyId);
            dialog.setArguments(args);
            AnalyticsEvent.logHintShown(activity, "template_hint", templateLegacyId);
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state, at the cost of the transaction possibly being lost on restore.
            activity.getSupportFragmentManager().beginTransaction().add(dialog, TAG).commitAllowingStateLoss();
            return true;
        }
        return false;
    }

    // Falls back to the URL's hash code when hashing fails
    static String getPrefKey(Context context, String url) {
        try {
            String hash = Utils.getHash(url);
            if (!Utils.isEmpty(hash)) {
                return hash;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
        // Also reached when the hash comes back empty; showIfNeeded and the got-it handler must
        // arrive at the same key for a URL, or the opt-out is written where it is never read.
        return String.valueOf(url.hashCode());
    }

    @Override
    @SuppressLint({"InflateParams"})
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog);
        Bundle args = getArguments();
        //noinspection ConstantConditions
        final String url = Utils.isEmpty(args) ? null : args.getString("url");
        // Missing arguments or an empty url yield an empty dialog with no content, after the
        // problem is logged.
        if (Utils.isEmpty(url)) {
            IllegalArgumentException e = new IllegalArgumentException("Missing url!");
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            return dialogBuilder.create();
        }
        templateLegacyId = args.getString("template_legacy_id");
        final View dialogView;
        try {
            dialogView = LayoutInflater.from(context).inflate(R.layout.photo_chooser_web_tutorial, null, false);
            Point screenSize = Utils.getScreenSize(context);
            // For a 1080x1920 screen this gives minimums of 972 by 1728 pixels, i.e.
            // (int)(1080*0.9) and (int)(1920*0.9).
            dialogView.setMinimumWidth((int) (screenSize.x * 0.90f));
            dialogView.setMinimumHeight((int) (screenSize.y * 0.90f));

            WebView webView = dialogView.findViewById(R.id.web_view);
            webView.setWebViewClient(new ErrorWrapperWebViewClient() {
                @Override
                public final void onWebError(String url, Integer errorCode, String description) {
                    final FragmentActivity activity = getActivity();
                    final String message = description + ", url: " + url;
                    HttpException e = new HttpException(errorCode, message);
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, activity);
                    // The exception is logged even after the fragment is gone; only the web error
                    // event needs a live fragment.
                    if (Utils.isDead(PhotoChooserWebTutorialDialogFragment.this)) {
                        return;
                    }
                    AnalyticsEvent.logWebError(activity, "template_hint", errorCode, message, templateLegacyId);
                }
            });
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // setMixedContentMode exists only from Lollipop on, so older devices skip it.
            if (Utils.hasLollipop()) {
                webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }
            webView.loadUrl(url);
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
            // Any failure while inflating the layout or setting up the WebView dismisses the
            // fragment and returns a bare dialog.
            dismissAllowingStateLoss();
            return dialogBuilder.create();
        }
        dialogView.findViewById(R.id.web_tutorial_got_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isDead(PhotoChooserWebTutorialDialogFragment.this)) {
                    return;
                }
                // The preference is written only when the box is checked, so leaving it unchecked
                // never re-enables a URL that was opted out earlier.
                if (mDontShowAgain) {
                    final Context currentContext = getContext();
                    currentContext.getSharedPreferences(PermissionHelper.PREFS_NAME, Context.MODE_PRIVATE)
                            .edit().putBoolean(getPrefKey(currentContext, url), false).apply();
                }
                // Dismissing does not go through onCancel, so this path logs exactly one "got_it"
                // result.
                trackResult(true);
                dismissAllowingStateLoss();
            }
        });
        ((CheckBox) dialogView.findViewById(R.id.web_tutorial_dont_show)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Utils.isDead(PhotoChooserWebTutorialDialogFragment.this)) {
                    return;
                }
                mDontShowAgain = isChecked;
            }
        });

        AlertDialog dialog = dialogBuilder
                .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                .setView(dialogView)
                .create();
        // With outside touches ignored, a cancel is the only way out besides the got-it button,
        // and both log a result.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        trackResult(false);
    }

    /**
     * Logs "1" or "0" for the checkbox and "got_it" or "back" for how the dialog was left.
     */
    final void trackResult(boolean gotIt) {
        AnalyticsEvent.logHintResult(getActivity()
                , "template_hint_ok"
                , templateLegacyId
                , mDontShowAgain ? "1" : "0"
                , gotIt ? "got_it" : "back");
    }
}
