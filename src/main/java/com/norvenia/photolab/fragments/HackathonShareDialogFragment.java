/*
 * Shows a bottom sheet for sharing a hackathon post. It lists installed apps plus a Facebook
 * shortcut, and sends the post URL as a plain-text ACTION_SEND to the chosen app. Arguments fill
 * the fields on first creation; after that, Icepick saves and restores them, along with the chosen
 * package and activity. If no URL is known when a target is picked, a progress dialog appears and
 * updateShareData finishes the share once a URL arrives. A parent HackathonTabFragment receives
 * true once a share intent starts, and false on cancel or on the store fallback.
 */
package com.norvenia.photolab.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.BuildConfig;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import icepick.Icepick;
import icepick.State;

import java.util.Collections;

public class HackathonShareDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    //<editor-fold desc="Args">

    public static final String TAG = Utils.getTag(HackathonShareDialogFragment.class);

    /**
     * Argument keys read once in onCreateDialog.
     */
    private static final String ARG_HASH = "hash";
    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_POST_UUID = "post_id";
    private static final String ARG_TEAM = "team";

    //</editor-fold>

    @State
    protected String mHash;
    @State
    protected String mUrl;
    @State
    protected String mTitle;
    @State
    protected String mDescription;
    @State
    protected String mPostUuid;
    @State
    protected String mTeam;
    @State
    protected String mPackageName;
    @State
    protected String mActivityName;

    /**
     * Started in each onResume and cancelled in onPause if it has not finished, so the adapter is
     * only filled while the fragment is resumed.
     */
    private ShareAppsAdapter.LoadAppsListAsyncTask loadAppsTask;
    ShareAppsAdapter adapter;
    /**
     * Assigned only when the dialog is shown; until then it is null and the "more" button does
     * nothing.
     */
    BottomSheetBehavior behavior;

    /**
     * Shows the fragment at once through Utils.showDialogFragment and returns it, so the caller
     * can later pass it a URL through updateShareData.
     */
    public static HackathonShareDialogFragment newInstance(FragmentManager fragmentManager,
                                                           String hash,
                                                           String url,
                                                           String title,
                                                           String description,
                                                           String postUuid,
                                                           String team) {
        HackathonShareDialogFragment fragment = new HackathonShareDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HASH, hash);
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESCRIPTION, description);
        args.putString(ARG_POST_UUID, postUuid);
        args.putString(ARG_TEAM, team);
        fragment.setArguments(args);
        Utils.showDialogFragment(fragmentManager, fragment, TAG);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The framework gets the bundle from Utils.getSavedState, built from the arguments and the
        // saved state, while Icepick restores from the raw savedInstanceState.
        super.onCreate(Utils.getSavedState(getContext(), getArguments(), savedInstanceState));
        Icepick.restoreInstanceState(this, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Arguments are read only on first creation; after recreation the restored values win,
        // including a hash or URL changed by updateShareData.
        if (savedInstanceState == null) {
            mHash = arguments.getString(ARG_HASH);
        }
        // With no hash there is nothing to share: the sheet dismisses at once and returns a plain
        // dialog without the key and show listeners.
        if (Utils.isEmpty(mHash)) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        if (savedInstanceState == null) {
            mUrl = arguments.getString(ARG_URL);
            mTitle = arguments.getString(ARG_TITLE);
            mDescription = arguments.getString(ARG_DESCRIPTION);
            mPostUuid = arguments.getString(ARG_POST_UUID);
            mTeam = arguments.getString(ARG_TEAM);
        }

        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    behavior = BottomSheetBehavior.from(bottomSheet);
                    // A 110 dp peek height keeps the collapsed sheet short; the "more" button
                    // expands it fully.
                    behavior.setPeekHeight(Utils.dpToPx(110));
                }
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        View view = inflater.inflate(R.layout.hackathon_share, container, false);

        view.findViewById(R.id.web_share_fb).setOnClickListener(this);
        view.findViewById(R.id.web_share_more).setOnClickListener(this);

        adapter = new ShareAppsAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                if (Utils.isDead(HackathonShareDialogFragment.this) || adapter == null)
                    return;

                final int position = holder.getAdapterPosition();
                // NO_POSITION is returned when the holder no longer maps to an adapter item, for
                // example during an update.
                if (position == RecyclerView.NO_POSITION) return;

                Object item = adapter.getItem(position);
                if (!(item instanceof ResolveInfo)) return;

                ResolveInfo resolveInfo = (ResolveInfo) item;

                // The target is kept in fields so the share can finish later if the URL is not
                // known yet.
                mPackageName = resolveInfo.activityInfo.applicationInfo.packageName;
                mActivityName = resolveInfo.activityInfo.name;
                if (Utils.isEmpty(mUrl)) {
                    showProgressDialog();
                } else {
                    // The sheet closes only if the intent was started; otherwise it stays open for
                    // another choice.
                    if (tryShare()) {
                        dismissAllowingStateLoss();
                    }
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.web_share_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(context, getResources().getInteger(R.integer.hackathon_share_span_count)));
        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a new load, passing the Facebook package as a one-item list together
        // with a PreferredComparator built with true.
        loadAppsTask = ShareAppsAdapter.LoadAppsListAsyncTask.start(
                adapter, Collections.singletonList("com.facebook.katana"),
                new ShareAppsAdapter.LoadAppsListAsyncTask.PreferredComparator(true));
    }

    @Override
    public void onPause() {
        super.onPause();
        // A finished task is left as is; only an unfinished one is cancelled and its reference
        // cleared.
        if (loadAppsTask != null && loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onClick(View v) {
        if (Utils.isDead(this)) {
            return;
        }

        Context context = getContext();

        switch (v.getId()) {
            case R.id.web_share_fb: {
                // Facebook is targeted by package alone, so the activity name is cleared and
                // createShareIntent uses setPackage.
                mPackageName = "com.facebook.katana";
                mActivityName = null;

                if (Utils.isEmpty(mUrl)) {
                    showProgressDialog();
                    return;
                }

                Intent intent = createShareIntent();
                // The share counts only if an intent was built, some activity resolves it and
                // shareWithIntent starts it. Otherwise the store page for the package opens, a
                // market event is logged and the parent gets false.
                boolean shared = intent != null && Utils.isIntentAvailable(context, intent) && shareWithIntent(intent);
                if (!shared) {
                    intent = BuildConfig.MARKET.getMarketIntent(context, mPackageName, "hackaton", "share");
                    AnalyticsEvent.hackathonShareMarket(context, mPostUuid, mTeam);
                    startActivity(intent);
                    notifyParentTab(false);
                }

                // The sheet closes both after a share and after the store fallback.
                dismissAllowingStateLoss();
                break;
            }
            case R.id.web_share_more: {
                if (behavior != null) {
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            }
        }
    }

    /**
     * Called by the owner when share data arrives. The texts are always replaced. A non-empty url
     * replaces url and hash and may finish a pending share; an empty url only matters when the
     * hash changes, and then the stale url is cleared.
     */
    public final void updateShareData(String hash,
                                      String url,
                                      String title,
                                      String description,
                                      String postUuid,
                                      String team) {
        mTitle = title;
        mDescription = description;
        mPostUuid = postUuid;
        mTeam = team;
        if (!Utils.isEmpty(url)) {
            mUrl = url;
            mHash = hash;
            // Sharing is tried only when ProgressDialogFragment.dismiss returns true; in this
            // class the progress dialog is shown only after a target was picked without a URL.
            if (ProgressDialogFragment.dismiss(getChildFragmentManager())) {
                if (tryShare()) {
                    dismissAllowingStateLoss();
                }
            }
        } else if (!Utils.equals(mHash, hash)) {
            // hash changed, clean old url
            mUrl = null;
            mHash = hash;
        }
    }

    /**
     * Returns false when the fragment is dead or createShareIntent returns null, for example when
     * no target has been picked.
     */
    final boolean tryShare() {
        return !Utils.isDead(this) && shareWithIntent(createShareIntent());
    }

    private boolean shareWithIntent(Intent intent) {
        if (intent == null || Utils.isDead(this)) {
            return false;
        }

        // After starting the intent, the share is logged with the chosen package and the parent
        // gets true.
        startActivity(intent);
        AnalyticsEvent.hackathonShare(getContext(), mPostUuid, mPackageName, mTeam);

        notifyParentTab(true);

        return true;
    }

    private void notifyParentTab(boolean success) {
        Fragment parent = getParentFragment();
        if (parent instanceof HackathonTabFragment) {
            ((HackathonTabFragment) parent).sendBooleanResult(success);
        }
    }

    /**
     * Returns null unless the URL and package are set and an activity name is present or the
     * package is Facebook's. For example, the Facebook button gives package "com.facebook.katana"
     * with no activity, so setPackage is used; a grid pick sets both fields, so an explicit
     * component is used.
     */
    private Intent createShareIntent() {
        // Without an activity name only Facebook may be targeted by package
        if (Utils.isEmpty(mUrl)
                || Utils.isEmpty(mPackageName)
                || (Utils.isEmpty(mActivityName)
                && !"com.facebook.katana".equals(mPackageName))) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        if (Utils.isEmpty(mActivityName)) {
            intent.setPackage(mPackageName);
        } else {
            intent.setClassName(mPackageName, mActivityName);
        }
        // The URL goes in EXTRA_TEXT, with the title and description as EXTRA_TITLE and
        // EXTRA_SUBJECT.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, mUrl);
        intent.putExtra(Intent.EXTRA_TITLE, mTitle);
        intent.putExtra(Intent.EXTRA_SUBJECT, mDescription);

        return intent;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs only when the user cancels (back or an outside tap), not on
        // dismissAllowingStateLoss, so a successful share never also reports false.
        notifyParentTab(false);
    }

    final void showProgressDialog() {
        // Shown in the child fragment manager so updateShareData can find it there and dismiss it.
        ProgressDialogFragment.show(getContext(), getChildFragmentManager());
    }

}
