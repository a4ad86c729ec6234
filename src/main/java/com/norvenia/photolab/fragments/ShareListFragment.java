/*
 * Shows a horizontal list of share targets: a download row followed by installed apps, with both
 * groups merged into one RecyclerView by GroupRecyclerViewAdapter. Tapping an app stores its
 * package and activity name in pendingPackage and pendingActivity, then hands a SEND intent to the
 * host ShareActivity. The next onResume scrolls back to that app and clears the pair. Each
 * onResume then starts LoadAppsListAsyncTask to fill appsAdapter, and onPause cancels that task if
 * it is still running.
 */
package com.norvenia.photolab.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import com.norvenia.photolab.activities.ShareActivity;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter.PositionInfo;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter;
import com.norvenia.photolab.adapters.groups.ShareAppsAdapter.LoadAppsListAsyncTask;
import com.norvenia.photolab.adapters.groups.ShareDownloadAdapter;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.DisplayDimension;

import java.util.ArrayList;
import java.util.List;

public class ShareListFragment extends ToolbarFragment {

    public static final String TAG = Utils.getTag(ShareListFragment.class);

    private RecyclerView recyclerView;
    /**
     * Turns a flat adapter position into a group and a position inside that group; the app click
     * handler uses it.
     */
    GroupRecyclerViewAdapter groupAdapter;
    private LoadAppsListAsyncTask loadAppsTask;
    ShareAppsAdapter appsAdapter;
    /**
     * Set by an app tap and read and cleared in onResume; both are needed to match one exact
     * activity.
     */
    String pendingPackage;
    String pendingActivity;

    public ShareListFragment() {
        super();
    }

    /**
     * The model goes into the arguments Bundle, so the framework restores it when it recreates the
     * fragment.
     */
    public static ShareListFragment newInstance(TemplateModel model) {
        ShareListFragment shareListFragment = new ShareListFragment();
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, model);
        shareListFragment.setArguments(args);
        return shareListFragment;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.share_list, container, false);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState) {
        List<GroupAdapter> adapters = new ArrayList<>(3);
        // The host must be a ShareActivity; any other host makes this cast throw
        // ClassCastException.
        ShareActivity hostActivity = (ShareActivity) getActivity();

        Utils.isUnsupported();

        OnItemClickListener downloadListener = new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View view) {
                // Ignores taps that arrive after the fragment has been detached or destroyed.
                if (Utils.isFragmentGone(ShareListFragment.this)) return;

                FragmentActivity activity = getActivity();
                if (activity instanceof ShareActivity) {
                    ((ShareActivity) activity).saveToDevice(false);
                }
            }
        };

        // The download group is added first, and onResume relies on that order when it turns an
        // app index into a list position.
        adapters.add(new ShareDownloadAdapter(hostActivity, downloadListener));

        adapters.add(appsAdapter = new ShareAppsAdapter(hostActivity, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder, final View view) {
                if (Utils.isFragmentGone(ShareListFragment.this)) return;

                // groupAdapter is only assigned further down, when the RecyclerView gets its
                // adapter, so this guards against taps before that.
                if (groupAdapter == null || appsAdapter == null) return;

                FragmentActivity activity = getActivity();
                if (!(activity instanceof ShareActivity)) return;

                final int position = viewHolder.getAdapterPosition();
                // NO_POSITION means the holder is no longer bound to a valid row, for example
                // during a layout change.
                if (position == RecyclerView.NO_POSITION) return;

                final PositionInfo info = groupAdapter.getPositionInfo(position);
                if (info == null) return;

                // positionInGroup is the index inside appsAdapter, the same index onResume later
                // searches in appsAdapter.items.
                Object item = appsAdapter.getItem(info.positionInGroup);
                if (!(item instanceof ResolveInfo)) return;

                final ResolveInfo resolveInfo = (ResolveInfo) item;
                // The pair is only recorded when every name is present; otherwise any earlier
                // pending pair stays as it was.
                if (resolveInfo.activityInfo != null && resolveInfo.activityInfo.applicationInfo != null
                        && resolveInfo.activityInfo.applicationInfo.packageName != null && resolveInfo.activityInfo.name != null) {
                    pendingPackage = resolveInfo.activityInfo.applicationInfo.packageName;
                    pendingActivity = resolveInfo.activityInfo.name;
                }

                ShareActivity shareActivity = (ShareActivity) activity;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                Uri stream = null;
                if (!Utils.isEmpty(stream)) {
                    shareActivity.attachStream(shareIntent, stream);
                }
                // The caption string fills both EXTRA_TEXT and EXTRA_TITLE; the subject comes from
                // a separate resource.
                Resources res = shareActivity.getResources();
                String shareLabel = res.getString(R.string.share_server_caption);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
                shareIntent.putExtra(Intent.EXTRA_TITLE, shareLabel);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.email_subject));

                // The host receives the intent together with the chosen ResolveInfo so it can
                // target that app.
                shareActivity.shareTo(shareIntent, resolveInfo);
            }
        }));

        recyclerView = fragmentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(groupAdapter = new GroupRecyclerViewAdapter(adapters));

        // Slides the list in only on first creation, not on state restore: it starts offset by
        // DisplayDimension.longerSide to the right and eases to 0 over 800 ms.
        if (Utils.canAnimate() && savedInstanceState == null) {
            View root = recyclerView;
            root.setTranslationX(DisplayDimension.longerSide);
            float translationX = 0;
            root.animate()
                    .translationX(translationX)
                    .setDuration(800).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pair is cleared below whether or not a match is found, so each tap causes at most
        // one scroll.
        if (pendingPackage != null && pendingActivity != null) {
            final String P = pendingPackage;
            final String A = pendingActivity;
            if (P != null && A != null) {
                try {
                    // This search uses the items from an earlier load, because the new load task
                    // only starts after this block.
                    int size = appsAdapter.items.size();
                    int position = RecyclerView.NO_POSITION;
                    // For example, if the tapped app sits at index 2 in items, the list scrolls to
                    // position 3.
                    for (int i = 0; i < size; i++) {
                        ResolveInfo info = appsAdapter.items.get(i);
                        if (info != null && info.activityInfo != null
                                && P.equals(info.activityInfo.applicationInfo.packageName)
                                && A.equals(info.activityInfo.name)) {
                            // shift past the download group shown before the apps
                            position = i + 1;
                            break;
                        }
                    }
                    // No scroll happens when the app is no longer in the list.
                    if (position != RecyclerView.NO_POSITION) {
                        recyclerView.smoothScrollToPosition(position);
                    }
                } catch (Throwable e) {
                    // Any failure during the lookup only skips the scroll; the pending pair is
                    // still cleared.
                    e.printStackTrace();
                }
            }
            pendingPackage = null;
            pendingActivity = null;
        }

        FragmentActivity activity = getActivity();
        if (activity instanceof ShareActivity) {
            // The apps list is reloaded on every resume, and the host's isImageResult flag is
            // passed to the loader.
            loadAppsTask = LoadAppsListAsyncTask.start(appsAdapter, ((ShareActivity) activity).isImageResult());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a task that has not finished is cancelled and dropped; a finished one is replaced
        // on the next resume.
        if (loadAppsTask != null && loadAppsTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadAppsTask.cancel(true);
            loadAppsTask = null;
        }
    }
}
