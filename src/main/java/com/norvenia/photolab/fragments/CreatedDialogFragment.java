/*
 * Shows a dialog after a combo is published, built from the CompositionModel that show() puts in
 * the arguments. onCreateDialog reads the model and checks whether a share intent can be offered
 * and whether the user holds a token. From those it picks the layout, the buttons and the
 * analyticsType label that every later analytics call reuses. Button presses come back to onClick,
 * and the share button goes to CreatedDialogFragment$1. That listener reads composition and
 * analyticsType from this fragment, so both are only valid after onCreateDialog has run.
 */
package com.norvenia.photolab.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.client.UserToken;
import com.norvenia.photolab.events.ShowCreatedComboEvent;
import com.norvenia.photolab.models.CompositionModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class CreatedDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = Utils.getTag(CreatedDialogFragment.class);

    /**
     * Package-visible so the share-button listener can read it; onCreateDialog fills it from the
     * arguments.
     */
    CompositionModel composition;
    /**
     * Holds fb, fb_anon, default or default_anon. It is set in onCreateDialog and sent with each
     * dialog action event.
     */
    String analyticsType;

    /**
     * Returns null without showing anything when the activity is dead. The activity is cast to
     * AppCompatActivity, so any other activity type throws ClassCastException.
     */
    public static CreatedDialogFragment show(Activity activity, CompositionModel composition) {
        if (Utils.isActivityDead(activity)) {
            return null;
        }

        CreatedDialogFragment fragment = new CreatedDialogFragment();
        Bundle bundle = new Bundle();
        // The model travels in the arguments rather than a field, so it is there again when the
        // system recreates the fragment.
        bundle.putParcelable("created_mix", composition);
        fragment.setArguments(bundle);

        Utils.showDialog(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, "created_dialog");

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // composition is assigned inside the condition. A missing bundle, missing key or null
        // value dismisses the fragment and falls back to the base dialog.
        if (args == null || !args.containsKey("created_mix")
                || (composition = args.getParcelable("created_mix")) == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        final Context context = getContext();
        FragmentActivity activity = getActivity();
        //noinspection ConstantConditions
        boolean logged = UserToken.hasToken(context);
        final Intent fbIntent;

        String shareUrl = composition.docShareUrl;
        // A non-empty share URL marks the combo as public. Only then is a share intent tried, and
        // the copy-link button below depends on the same flag.
        boolean publicMix = !Utils.isEmpty(shareUrl);
        if (publicMix) {
            fbIntent = createFacebookShareIntent(context, shareUrl);
        } else {
            fbIntent = null;
        }

        // Example: a share intent was built and the user has no token, giving fb_anon. No intent
        // and a token gives default.
        this.analyticsType = (fbIntent != null) ? (logged ? "fb" : "fb_anon") : (
                logged ? "default" : "default_anon");

        final AlertDialog.Builder builder;
        if (fbIntent != null) {
            final LayoutInflater inflater = LayoutInflater.from(activity);
            @SuppressLint("InflateParams")
            final View contentView = inflater.inflate(R.layout.dialog_share_combo_to_fb, null, false);

            final TextView textShareToFb = contentView.findViewById(R.id.textShareToFb);
            final String publishedTitle = context.getString(R.string.mixes_mix_published_new);
            final String title = context.getString(R.string.mixes_share_to_fb_text);
            // Locale.US keeps the format fixed; the text is the published title, one space, then
            // the share prompt.
            textShareToFb.setText(String.format(Locale.US, "%s %s", publishedTitle, title));

            final View btnShareToFb = contentView.findViewById(R.id.btnShareToFb);
            btnShareToFb.setOnClickListener(new CreatedDialogFragment$1(this, context, fbIntent));

            builder = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog_FbShare)
                    .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                    .setView(contentView);
        } else {
            builder = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                    .setMessage(R.string.mixes_mix_published_new);
        }

        // The positive label depends on login state here, but onClick checks the token again at
        // press time to choose the action.
        builder.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setPositiveButton(logged ? R.string.mixes_mix_published_see_post_new
                        : R.string.mixes_mix_published_go_to_combo, this)
                .setNeutralButton(R.string.mixes_mix_published_close, this);
        // Copy link is only offered to anonymous users of a public combo, so the URL copied in
        // onClick was non-empty when the dialog was built.
        if (!logged && publicMix) {
            builder.setNegativeButton(R.string.mixes_mix_published_copy_combo_link, this);
        }

        // The shown event is logged only on first creation, so a dialog recreated from saved state
        // is not counted twice.
        if (savedInstanceState == null) {
            AnalyticsEvent.comboPublishedDialogShown(context, composition.id, analyticsType);
        }

        return builder.create();
    }

    /**
     * Builds a plain-text send intent aimed at one fixed app package. It returns null when nothing
     * can resolve the intent or anything throws, and the dialog then falls back to the plain
     * message layout.
     */
    private static Intent createFacebookShareIntent(final Context context, final String shareUrl) {
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.setPackage("com.facebook.katana");
            intent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!Utils.canResolveIntent(context, intent)) {
                throw new IllegalArgumentException();
            }
            return intent;
        } catch (Throwable throwable) {
        }
        return null;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onClick(DialogInterface dialog, int which) {
        // Stops if the fragment is no longer attached, since getActivity and startActivity need a
        // live host.
        if (Utils.isFragmentDead(this)) return;
        FragmentActivity activity = getActivity();
        boolean logged = UserToken.hasToken(activity);

        // Because the token was read just above, the branch follows login state at press time, not
        // at the time the dialog was built.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (logged) {
                    // go to user page, show just posted combo
                    EventBus.getDefault().postSticky(new ShowCreatedComboEvent());
                    AnalyticsEvent.comboPublishedDialogAction(activity, composition.id,
                            "show_in_feed", analyticsType);
                    AnalyticsEvent.userProfileOpened(activity, true, 0,
                            "other", null);
                    startActivity(UserProfileActivity.createMainIntent(activity));
                } else {
                    // anon user - open photo chooser with current combo as template
                    AnalyticsEvent.comboPublishedDialogAction(activity, composition.id,
                            "combo", analyticsType);
                    AnalyticsEvent.comboTemplateOpened(activity, composition.getAnalyticId(), -1,
                            "anon_post", null);
                    AnalyticsEvent.buttonTap(activity, "go_to_combo", "anon_post_popup");
                    startActivity(NewPhotoChooserActivity.createIntent(activity, composition));
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                AnalyticsEvent.comboPublishedDialogAction(activity, composition.id,
                        "copy_url", analyticsType);
                AnalyticsEvent.buttonTap(activity, "copy_combo_link", "anon_post_popup");
                Utils.copyLinkToClipboard(activity, composition.docShareUrl);
                break;
            // Close only logs; the AlertDialog dismisses itself after any of its buttons.
            case DialogInterface.BUTTON_NEUTRAL:
                AnalyticsEvent.comboPublishedDialogAction(activity, composition.id,
                        "close", analyticsType);
                break;
        }

    }

}
