/*
 * Shows a consent dialog that cannot be cancelled. Its title, button and two HTML body texts come
 * from the configured custom texts when those are valid, and from string resources otherwise. show
 * adds at most one instance, found by TAG, and dismissIfShown removes it; both use transactions
 * that tolerate state loss, so they work even after the activity state is saved. Tapping the
 * button stores personalized consent through GDPRChecker, logs an analytics event and dismisses
 * the dialog. In the body texts, HTML anchors stay links and plain web addresses are turned into
 * links too.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.ads.consent.ConsentStatus;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

public class GDPRCustomDialogFragment extends BaseDialogFragment {
    public static final String TAG = Utils.getTag(GDPRCustomDialogFragment.class);

    /**
     * Returns false without adding anything when a fragment tagged TAG already exists, so repeated
     * calls never stack dialogs; otherwise it returns true after the transaction is committed.
     */
    public static boolean show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment oldFragment = fragmentManager.findFragmentByTag(TAG);
        if (oldFragment != null) return false;

        GDPRCustomDialogFragment customDialogFragment = new GDPRCustomDialogFragment();
        customDialogFragment.setArguments(new Bundle());
        // With the fragment non-cancelable, back presses and outside taps do nothing; only the
        // button or dismissIfShown closes the dialog.
        customDialogFragment.setCancelable(false);
        fragmentManager.beginTransaction().add(customDialogFragment, TAG).commitAllowingStateLoss();

        return true;
    }

    public static boolean dismissIfShown(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment oldFragment = fragmentManager.findFragmentByTag(TAG);
        // The instanceof check also handles the null case where nothing is shown.
        if (oldFragment instanceof GDPRCustomDialogFragment) {
            ((GDPRCustomDialogFragment)oldFragment).dismissAllowingStateLoss();
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();

        View view = LayoutInflater.from(context).inflate(R.layout.gdpr_custom_dialog, null, false);
        TextView title = view.findViewById(android.R.id.title);
        TextView body1 = view.findViewById(android.R.id.text1);
        TextView body2 = view.findViewById(android.R.id.text2);
        TextView button = view.findViewById(android.R.id.button1);

        String title_content;
        String button_content;
        String body1_content;
        String body2_content;

        Settings.GDPR.CustomTexts customTexts = Settings.getGdprCustomTexts(context);
        // All four texts fall back together, so an invalid configuration is never mixed with
        // resource strings.
        if (customTexts == null || !customTexts.isValid()) {
            title_content = getString(R.string.gdpr_custom_title);
            button_content = getString(R.string.gdpr_custom_button);
            body1_content = getString(R.string.gdpr_custom_body1);
            body2_content = getString(R.string.gdpr_custom_body2);
        } else {
            title_content = customTexts.title;
            button_content = customTexts.button;
            body1_content = customTexts.body1;
            body2_content = customTexts.body2;
        }

        title.setText(title_content);
        button.setText(button_content);

        body1.setText(CompatibilityHelper.fromHtml(body1_content));
        body2.setText(CompatibilityHelper.fromHtml(body2_content));

        linkifyText(body1);
        linkifyText(body2);

        button.setOnClickListener(v -> onAcceptClick(context, v));

        AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                .setCancelable(false)
                .setView(view)
                .create();
        dialog.setCancelable(false);
        return dialog;
    }

    private void onAcceptClick(Context context, View view) {
        // When Utils.isDead(this) holds, consent is neither stored nor logged.
        if (Utils.isDead(this)) return;

        // Accepting always stores PERSONALIZED; the event records that status's name from
        // GDPRChecker.statusName together with true.
        ConsentStatus status = ConsentStatus.PERSONALIZED;
        GDPRChecker.setConsentStatus(context, status);
        AnalyticsEvent.gdprConsentStatus(context, GDPRChecker.statusName(status), true);

        dismissAllowingStateLoss();
    }

    /**
     * Linkify.addLinks removes URLSpans already on the text, so each HTML anchor's start, end and
     * flags are recorded first and its span is re-attached afterwards, keeping both the anchors
     * and the auto-detected web links.
     */
    private static void linkifyText(TextView view) {
        SpannableString text = SpannableString.valueOf(view.getText());
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        int[][] ranges = new int[spans.length][];
        for (int i = 0; i < spans.length; i++) {
            ranges[i] = new int[] {text.getSpanStart(spans[i]), text.getSpanEnd(spans[i]), text.getSpanFlags(spans[i])};
        }
        Linkify.addLinks(text, Linkify.WEB_URLS);
        for (int i = 0; i < spans.length; i++) {
            text.setSpan(spans[i], ranges[i][0], ranges[i][1], ranges[i][2]);
        }
        view.setText(text);
        // Without the link movement method the spans would render but not respond to taps; the
        // highlight colour is an opaque light grey shown while a link is pressed.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(0xFFe7e7e7);
    }
}
