/*
 * Builds a horizontal list of share targets from an array of provider codes and sends taps to the
 * hosting WebShareActivity. onViewCreated turns the codes into groups: code 0 adds a
 * save-to-device group, and each other handled code asks the package manager for matching
 * activities, pooling the results until the next 0 or the end of the array. When no group is
 * produced, a ShareAppsAdapter is used instead; its app list is loaded in the background on every
 * resume and cancelled on pause. A tapped app is remembered so that onResume, on return from
 * sharing, can scroll back to it.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.activities.WebShareActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.adapters.groups.WebShareAppsAdapter;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.events.ProcessingResultEvent.Kind;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.DisplayDimension;

import java.util.ArrayList;
import java.util.List;

public class WebShareListFragment extends ToolbarFragment implements OnItemClickListener {

    public static final String TAG = Utils.getTag(WebShareListFragment.class);

    private RecyclerView recyclerView;
    private GroupRecyclerViewAdapter adapter;
    /**
     * Read from the arguments in onViewCreated. It picks the MIME type for provider 1 and tells
     * the background loader whether the result is an image.
     */
    private ProcessingResultEvent.Kind resultKind;
    private ShareAppsAdapter.LoadAppsListAsyncTask loadAppsTask;
    /**
     * Assigned only in the fallback branch of onViewCreated, so a non-null value is what makes
     * onResume start the loader.
     */
    private ShareAppsAdapter appsAdapter;

    /**
     * The pending fields are set together on an app tap and cleared together in onResume. A
     * pendingPosition of -1 means nothing is pending.
     */
    private String pendingPackageName;
    private String pendingActivityName;
    private int pendingPosition = -1;

    /**
     * The argument keys written here are the ones onViewCreated reads back. The provider order
     * given here becomes the order of the groups on screen.
     */
    public static WebShareListFragment newInstance(int[] providers, ProcessingResultEvent.Kind resultKind) {
        WebShareListFragment fragment = new WebShareListFragment();
        Bundle args = new Bundle();
        args.putIntArray("providers", providers);
        args.putParcelable(Kind.EXTRA, resultKind);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        int[] providers = args.getIntArray("providers");
        resultKind = args.getParcelable(Kind.EXTRA);

        Context context = getContext();

        recyclerView = view.findViewById(R.id.recyclerView);
        RecyclerView recyclerView = this.recyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, /*HORIZONTAL*/0, false));

        recyclerView = this.recyclerView;
        context = getContext();

        // Groups are appended in the order of the provider codes, so the on-screen layout follows
        // the array.
        ArrayList<GroupAdapter> groups = new ArrayList<>(3);

        if(!Utils.isEmptyArray(providers)) {
            // Collects ResolveInfo entries across consecutive non-zero codes so that they share
            // one WebShareAppsAdapter group.
            ArrayList<ResolveInfo> current = new ArrayList<>();
            Intent intent;
            for (int provider : providers) {
                List<ResolveInfo> apps = null;

                switch (provider) {
                    // Closes the pooled apps into a group before adding the download group. For
                    // example, providers {1, 0, 3} give an apps group for code 1, then the
                    // download group, then an apps group for code 3. With {0} alone, only the
                    // download group is added.
                    case 0:
                        if (!Utils.isEmpty(current)) {
                            groups.add(new WebShareAppsAdapter(context, current, this));
                            current = new ArrayList<>();
                        }
                        groups.add(new ShareDownloadAdapter(context, this));
                        continue;
                    // Unlike the other package-bound codes, which use prepareSendIntent, this one
                    // sets an image or video MIME type based on resultKind.
                    case 1:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setPackage("com.instagram.android");
                        intent.setType(resultKind == Kind.VIDEO ? "video/*" : "image/*");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 2:
                        intent = new Intent();
                        prepareSendIntent(intent, "com.facebook.katana");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 5:
                        intent = new Intent();
                        prepareSendIntent(intent, "com.facebook.orca");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    // Codes 7 and 8 leave the package unset and match by URI scheme, so every
                    // installed activity that handles that scheme is listed.
                    case 7:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.setPackage(null);
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 3:
                        intent = new Intent();
                        prepareSendIntent(intent, "com.whatsapp");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 11:
                        intent = new Intent();
                        prepareSendIntent(intent, "com.snapchat.android");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 8:
                        intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("smsto:"));
                        intent.setPackage(null);
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                    case 6:
                        intent = new Intent();
                        prepareSendIntent(intent, "org.telegram.messenger");
                        apps = getContext().getPackageManager().queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY);
                        break;
                }

                // A code that no case handles leaves apps null and adds nothing. Entries without
                // activity info or a package name are dropped, because taps later read those
                // fields.
                if (!Utils.isEmpty(apps)) {
                    for (ResolveInfo resolveInfo : apps) {
                        if (resolveInfo == null || resolveInfo.activityInfo == null
                                || Utils.isEmptyText(resolveInfo.activityInfo.packageName)) {
                            continue;
                        }
                        current.add(resolveInfo);
                    }
                }
            }

            // Flushes apps pooled after the last 0 code, or all of them if no 0 code appeared.
            if (!Utils.isEmpty(current)) {
                groups.add(new WebShareAppsAdapter(context, current, this));
            }
        }

        // Reached when providers is empty or missing, or when no code yielded a group.
        if(Utils.isEmpty(groups)) {
            groups.add(appsAdapter = new ShareAppsAdapter(context, this));
        }

        adapter = new GroupRecyclerViewAdapter(groups);
        recyclerView.setAdapter(adapter);

        // The slide-in runs only on first creation, not after state is restored. It starts the
        // list one longer screen side to the right.
        if(Utils.canAnimate() && (savedInstanceState == null)) {
            this.recyclerView.setTranslationX(DisplayDimension.longerSide);
            this.recyclerView.animate().translationX(0).setDuration(800).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs when the user returns after a tap that launched sharing. The list may have changed,
        // so it scrolls only if the same position still holds the same package and activity.
        if ((pendingPackageName != null) && (pendingActivityName != null) && (pendingPosition != -1)) {
            String packageName = pendingPackageName;
            String activityName = pendingActivityName;
            int position = pendingPosition;
            if (!Utils.isEmptyText(packageName) && !Utils.isEmptyText(activityName) && adapter != null && recyclerView != null) {
                try {
                    GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(position);
                    if (positionInfo != null) {
                        ResolveInfo resolveInfo =
                                positionInfo.adapter instanceof WebShareAppsAdapter ?
                                        ((WebShareAppsAdapter) positionInfo.adapter).getResolveInfo(positionInfo.positionInGroup) :
                                positionInfo.adapter instanceof ShareAppsAdapter ?
                                        (ResolveInfo) positionInfo.adapter.getItem(positionInfo.positionInGroup) :
                                        null;
                        if (resolveInfo != null
                                && resolveInfo.activityInfo != null
                                && packageName.equals(resolveInfo.activityInfo.packageName)
                                && activityName.equals(resolveInfo.activityInfo.name)) {
                            recyclerView.smoothScrollToPosition(positionInfo.position);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    AnalyticsUtils.logException(e, getContext());
                }
            }
            // The pending state is cleared whether or not it matched, so each tap triggers at most
            // one scroll attempt.
            pendingPackageName = null;
            pendingActivityName = null;
            pendingPosition = -1;
        }

        // Restarts the app-list load on every resume, passing true only when the result kind is
        // IMAGE.
        if (appsAdapter != null) {
            loadAppsTask = ShareAppsAdapter.LoadAppsListAsyncTask.start(
                    appsAdapter, resultKind == Kind.IMAGE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A task that is still running is cancelled so it does not outlive the paused view. A
        // finished task keeps its reference.
        if (loadAppsTask != null && loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (adapter != null) {
            adapter.release();
        }
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        // Ignores taps once the fragment is gone or before the adapter exists.
        if (Utils.isDead(this) || adapter == null) return;

        // NO_POSITION is returned for a holder that is no longer bound to an adapter position.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;

        GroupRecyclerViewAdapter.PositionInfo positionInfo = adapter.getPositionInfo(position);
        if (positionInfo == null) return;

        // The download group delegates saving to the host. It does nothing under any other
        // activity.
        if (positionInfo.adapter instanceof ShareDownloadAdapter) {
            FragmentActivity activity = getActivity();
            if (!(activity instanceof WebShareActivity)) {
                return;
            }

            WebShareActivity webShareActivity = (WebShareActivity) activity;
            webShareActivity.saveToDevice();
        } else if (positionInfo.adapter instanceof WebShareAppsAdapter || positionInfo.adapter instanceof ShareAppsAdapter) {
            // The target is remembered before shareToTarget is called, so that onResume can find
            // it when the user comes back.
            ResolveInfo app = (ResolveInfo) positionInfo.adapter.getItem(positionInfo.positionInGroup);
            if (app == null || app.activityInfo == null) {
                return;
            }
            String packageName = app.activityInfo.packageName;
            String activityName = app.activityInfo.name;
            pendingPackageName = packageName;
            pendingActivityName = activityName;
            pendingPosition = position;

            FragmentActivity activity = getActivity();
            if (activity instanceof WebShareActivity) {
                WebShareActivity webShareActivity = (WebShareActivity) activity;
                webShareActivity.shareToTarget(packageName, activityName);
            }
        }
    }

    /**
     * Fills an intent used only to find package activities that accept plain-text sends. The
     * caller queries with it but does not launch it.
     */
    private static void prepareSendIntent(Intent intent, String packageName) {
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(packageName);
    }

}
