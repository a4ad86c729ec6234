/*
 * Bottom sheet that offers to share a link or copy it to the clipboard. showForLink dismisses any
 * sheet already shown under logTag and shows a new one whose arguments carry the link.
 * onCreateDialog copies the arguments into fields, and the click and cancel handlers read them to
 * act and to send share-menu analytics. Every button click closes the sheet.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.Icepick;

public class ShareBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener
{
    public static final String logTag = Utils.getTag(ShareBottomSheetDialogFragment.class);

    private String shareLink;
    private String menuName;
    private String screenName;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The Bundle passed to super comes from Utils.getSavedInstanceState, while Icepick
        // restores from the raw savedInstanceState.
        super.onCreate(Utils.getSavedInstanceState(getContext(), getArguments(), savedInstanceState));
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        String link = arguments.getString("link");
        // With no link the fragment dismisses itself but still has to return a dialog, so it hands
        // back the default one without listeners.
        if (Utils.isEmpty(link))
        {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        // The fields are set here, not in onCreate, so onClick and trackEvent see them only once
        // the dialog has been created.
        this.shareLink = link;
        this.menuName = arguments.getString("menu_name");
        this.screenName = arguments.getString("screen_name");

        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));
        dialog.setOnShowListener(new ShareBottomSheetDialogFragment$1(this));
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.bottom_sheet_menu, container, false);

        View share = view.findViewById(R.id.share);
        share.setOnClickListener(this);

        View copyLink = view.findViewById(R.id.copy_link);
        copyLink.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view)
    {
        if (Utils.isDead(this)) return;
        // An empty link skips both actions but still dismisses the sheet.
        if (!Utils.isEmpty(shareLink))
        {
            int id = view.getId();
            if (id == R.id.share)
            {
                trackEvent("share");
                Utils.shareText(getActivity(), shareLink);
            } else if (id == R.id.copy_link)
            {
                trackEvent("copy_url");
                Utils.copyLinkToClipboard(getActivity(), shareLink);
            }
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        trackEvent("cancel");
    }

    private void trackEvent(final String action)
    {
        // Analytics are sent only when the screen name, menu name and link are all non-empty;
        // showForLink stores null for both names.
        if (Utils.isDead(this) || Utils.isEmpty(screenName) || Utils.isEmpty(menuName) || Utils.isEmpty(shareLink)) return;
        AnalyticsEvent.shareMenuAction(getContext(), action, menuName, screenName, shareLink, null);
    }

    public static ShareBottomSheetDialogFragment showForLink(FragmentManager fm, String link)
    {
        // Dismissing the previous sheet under the same tag first means repeated calls replace it
        // rather than add a second one.
        Fragment f = fm.findFragmentByTag(logTag);
        if (f instanceof ShareBottomSheetDialogFragment)
        {
            ((ShareBottomSheetDialogFragment) f).dismissAllowingStateLoss();
        }

        ShareBottomSheetDialogFragment info = new ShareBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putString("menu_name", null);
        args.putString("screen_name", null);
        info.setArguments(args);

        Utils.showDialog(fm, info, logTag);
        return info;
    }

}
