package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.norvenia.photolab.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Queries image ACTION_SEND targets off the main thread. The list reaches the adapter only through
 * publishProgress; the task result is always null.
 */
public class ShareAppsAdapter$LoadAppsListAsyncTask extends AsyncTask<Void, List<ResolveInfo>, Object> {
    /**
     * Weak reference, so a running query does not keep the adapter or its context alive.
     */
    final WeakReference<ShareAppsAdapter> adapterRef;
    final Comparator<ResolveInfo> comparator;
    final List<String> excludedPackages;
    /**
     * Number of entries whose labels are loaded before the list is published.
     */
    private int preloadCount = 5;
    @Override
    protected void onProgressUpdate(List<ResolveInfo>[] values) {
        final ShareAppsAdapter adapter = adapterRef.get();
        // Drop results after cancellation or once the adapter has been collected.
        if (this.isCancelled() || adapter == null) return;
        // An empty publishProgress() call arrives here with no values and clears the list.
        List<ResolveInfo> items = Utils.isEmpty(values) ? null : values[0];
        adapter.items = Utils.isEmpty(items) ? Collections.emptyList() : items;
        adapter.notifyGroupChanged();
    }
    private ShareAppsAdapter$LoadAppsListAsyncTask(ShareAppsAdapter adapter,
                                  List<String> excludedPackages,
                                  Comparator<ResolveInfo> comparator) {
        this.adapterRef = new WeakReference<ShareAppsAdapter>(adapter);
        // An empty exclusion list is stored as null, so the filter skips the contains check.
        this.excludedPackages = Utils.isEmpty(excludedPackages) ? null : excludedPackages;
        this.comparator = comparator;
    }
    public static ShareAppsAdapter$LoadAppsListAsyncTask start(ShareAppsAdapter adapter, boolean allowSnapchat) {
        return start(adapter, null, new ShareAppsAdapter$LoadAppsListAsyncTask$PreferredComparator(allowSnapchat));
    }
    public static ShareAppsAdapter$LoadAppsListAsyncTask start(ShareAppsAdapter adapter, List<String> excludedPackages, Comparator<ResolveInfo> comparator) {
        ShareAppsAdapter$LoadAppsListAsyncTask task = new ShareAppsAdapter$LoadAppsListAsyncTask(adapter, excludedPackages, comparator);
        task.execute();
        return task;
    }
    @Override
    protected Object doInBackground(Void[] unused) {
        final ShareAppsAdapter adapter = adapterRef.get();
        // Checked again here, because the task may start after the adapter is gone.
        if (this.isCancelled() || adapter == null) return null;
        final Context context = adapter.context;
        if (Utils.isDestroyed(context)) return null;
        final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (Utils.isEmpty(infoList)) {
            // Publish an empty list so the group clears instead of keeping stale rows.
            publishProgress();
        } else {
            final List<ResolveInfo> filteredList = new LinkedList<ResolveInfo>();
            for (ResolveInfo info : infoList) {
                // Entries lacking activityInfo or applicationInfo are dropped, because the
                // comparator dereferences both.
                if (info != null
                        && info.activityInfo != null
                        && info.activityInfo.applicationInfo != null
                        && (excludedPackages == null || !excludedPackages.contains(info.activityInfo.packageName))
                        && !ShareAppsAdapter.EXCLUDED_ACTIVITIES.contains(info.activityInfo.targetActivity)) {
                    filteredList.add(info);
                }
            }
            if (Utils.isEmpty(filteredList)) {
                publishProgress();
            } else {
                // Sort before preloading, so the preloaded labels belong to the first rows shown.
                Collections.sort(filteredList, comparator);
                Iterator<ResolveInfo> iterator = filteredList.iterator();
                // load labels of the first items before publishing, the rest afterwards
                for (int i = 0; iterator.hasNext() && i < preloadCount; i++) {
                    ResolveInfo resolveInfo = iterator.next();
                    resolveInfo.activityInfo.loadLabel(packageManager);
                }
                // Unmodifiable, because the adapter holds this exact list while the loop below
                // keeps iterating it.
                publishProgress(Collections.unmodifiableList(filteredList));
                while (iterator.hasNext()) {
                    ResolveInfo resolveInfo = iterator.next();
                    resolveInfo.activityInfo.loadLabel(packageManager);
                }
            }
        }
        return null;
    }
}
