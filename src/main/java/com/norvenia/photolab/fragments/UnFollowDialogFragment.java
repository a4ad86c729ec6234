/*
 * Confirmation dialog for unfollowing a user. showUnfollowDialog puts the user's display name and
 * picture URL into the arguments, keeps the caller's click listener and adds the fragment by tag.
 * onCreateDialog builds an alert with the name in bold and a circular avatar loaded by Glide. The
 * positive button goes to the stored listener, and the negative one just closes. The dialog
 * dismisses itself whenever it pauses.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

public class UnFollowDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = Utils.getShortTag(UnFollowDialogFragment.class);

    private DialogInterface.OnClickListener clickListener;

    public static boolean showUnfollowDialog(final FragmentActivity activity, final CompositionAPI.User user,
                                             final DialogInterface.OnClickListener clickListener) {
        final UnFollowDialogFragment dialog = new UnFollowDialogFragment();
        final Bundle args = new Bundle();
        args.putString("username", user.getLongPrintName());
        args.putString("userpic", user.profilePicture);
        dialog.setArguments(args);
        // Kept only in the field, not in the arguments, so a dialog the system recreates has no
        // listener and its clicks do nothing.
        dialog.clickListener = clickListener;

        final FragmentManager fm = activity.getSupportFragmentManager();
        // Allowing state loss lets the dialog be added even after the activity saved its state;
        // the method always returns true.
        fm.beginTransaction().add(dialog, TAG).commitAllowingStateLoss();

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setPositiveButton(R.string.profile_unfollow_button, this)
                .setNegativeButton(R.string.cancel, null);

        final View dialoglayout = LayoutInflater.from(context)
                .inflate(R.layout.fragment_dialog_unfollow, null, false);

        final Bundle args = getArguments();
        // Without arguments the dialog has its buttons but no custom view.
        if (args == null) return builder.create();

        final String username = args.getString("username");
        final String userpic = args.getString("userpic");

        // The name is inserted into HTML markup, so it is escaped first
        final String safeUsername = username != null ? TextUtils.htmlEncode(username) : null;
        TextView dialogText = ((TextView) dialoglayout.findViewById(android.R.id.text1));
        // A null name becomes the text "null" in bold through string concatenation.
        dialogText.setText(CompatibilityHelper.fromHtml(context.getString(
                        R.string.profile_unfollow_ask, "<b>" + safeUsername + "</b>")));

        final ImageView profilePicture = ((ImageView) dialoglayout.findViewById(R.id.profile_picture));

        // A circular-cropped avatar with a default placeholder; DiskCacheStrategy.ALL is used as it
        // stands.
        RequestBuilder<?> request = Glide.with(UnFollowDialogFragment.this)
                .asBitmap()
                .load(Utils.parseUri(userpic))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default);

        request.into(profilePicture);
        builder.setView(dialoglayout);
        // On Lollipop or later the view's outline follows an oval to match the circular crop.
        if (Utils.isLollipopPlus()) {
            profilePicture.setOutlineProvider(GlideUtils.OvalOutlineOnLoadSetter.getOvalOutlineProvider());
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The listener is null after recreation, as noted in showUnfollowDialog.
        if (clickListener != null) {
            clickListener.onClick(dialog, which);
        }
    }

    @Override
    public void onPause() {
        // Dismissing on pause keeps the dialog from reappearing after the app returns from the
        // background.
        dismissAllowingStateLoss();
        super.onPause();
    }
}
