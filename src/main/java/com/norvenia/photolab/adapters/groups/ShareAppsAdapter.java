package com.norvenia.photolab.adapters.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Collections;
import java.util.List;
import android.content.Intent;
import android.os.AsyncTask;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import com.norvenia.photolab.utils.ShareHelper;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Share group listing the apps that can receive an image; its rows are filled in by
 * ShareAppsAdapter.LoadAppsListAsyncTask.
 */
public class ShareAppsAdapter extends ShareBaseAdapter {
    final public static String TAG = Utils.getTag(ShareAppsAdapter.class);

    // activities that are never offered as share targets
    static final List<String> EXCLUDED_ACTIVITIES = Collections.singletonList("com.facebook.qrcode.QRCodeActivity");
    private PackageManager packageManager;
    /**
     * Starts empty, so getItemCount is 0 until the task publishes; onProgressUpdate replaces the
     * whole list rather than changing it, and a published list is an unmodifiable view.
     */
    public List<ResolveInfo> items = Collections.emptyList();

    public ShareAppsAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);

        packageManager = context.getPackageManager();
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final ShareBaseAdapter.ShareItemViewHolder holder = (ShareBaseAdapter.ShareItemViewHolder) vh;
        try {
            // Cancels any Glide load still pending on a recycled holder, so an icon requested for
            // an earlier row cannot land here after rebinding.
            glide.clear(holder.icon);
            final ResolveInfo info = items.get(position);
            final String packageName = info.activityInfo != null ? info.activityInfo.packageName : null;
            final int resource = info.getIconResource();
            if (resource != 0 && packageName != null) {
                final Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resource);
                glide.load(uri)
                        .listener(new GlideUtils.AndroidResRequestListener())
                        .into(holder.icon);
            } else {
                holder.icon.setImageDrawable(info.loadIcon(packageManager));
            }

            holder.title.setText(info.loadLabel(packageManager));
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.logException(e, context);
        }
    }

    /**
     * Results travel through progress rather than the task result, which doInBackground returns as
     * null on every path; this lets the list reach the adapter before the remaining labels are
     * loaded.
     */
    public static class LoadAppsListAsyncTask extends AsyncTask<Void, List<ResolveInfo>, Object> {
        final WeakReference<ShareAppsAdapter> adapterRef;
        final Comparator<ResolveInfo> comparator;
        final List<String> excludedPackages;
        /**
         * Number of sorted entries whose labels are loaded before the list is published.
         */
        private int preloadCount = 5;
        @Override
        protected void onProgressUpdate(List<ResolveInfo>[] values) {
            final ShareAppsAdapter adapter = adapterRef.get();
            // Drops the update when the task was cancelled or the adapter has been collected.
            if (this.isCancelled() || adapter == null) return;
            // An empty publishProgress() arrives with no values and clears the adapter's items, so
            // no matching apps gives an empty group rather than stale rows.
            List<ResolveInfo> items = Utils.isEmpty(values) ? null : values[0];
            adapter.items = Utils.isEmpty(items) ? Collections.emptyList() : items;
            adapter.notifyGroupChanged();
        }
        private LoadAppsListAsyncTask(ShareAppsAdapter adapter,
                                      List<String> excludedPackages,
                                      Comparator<ResolveInfo> comparator) {
            this.adapterRef = new WeakReference<ShareAppsAdapter>(adapter);
            // An empty exclusion list is stored as null, so the filter skips the contains check.
            this.excludedPackages = Utils.isEmpty(excludedPackages) ? null : excludedPackages;
            this.comparator = comparator;
        }
        public static ShareAppsAdapter.LoadAppsListAsyncTask start(ShareAppsAdapter adapter, boolean allowSnapchat) {
            return start(adapter, null, new ShareAppsAdapter.LoadAppsListAsyncTask.PreferredComparator(allowSnapchat));
        }
        public static ShareAppsAdapter.LoadAppsListAsyncTask start(ShareAppsAdapter adapter, List<String> excludedPackages, Comparator<ResolveInfo> comparator) {
            ShareAppsAdapter.LoadAppsListAsyncTask task = new LoadAppsListAsyncTask(adapter, excludedPackages, comparator);
            task.execute();
            return task;
        }
        @Override
        protected Object doInBackground(Void[] unused) {
            final ShareAppsAdapter adapter = adapterRef.get();
            // Returns before querying when the task was cancelled, the adapter is gone or
            // Utils.isDestroyed reports the context destroyed.
            if (this.isCancelled() || adapter == null) return null;
            final Context context = adapter.context;
            if (Utils.isDestroyed(context)) return null;
            final Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
            final PackageManager packageManager = context.getPackageManager();
            final List<ResolveInfo> infoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (Utils.isEmpty(infoList)) {
                publishProgress();
            } else {
                final List<ResolveInfo> filteredList = new LinkedList<ResolveInfo>();
                for (ResolveInfo info : infoList) {
                    // Entries need a non-null activityInfo and applicationInfo because
                    // PreferredComparator reads activityInfo.applicationInfo.packageName;
                    // excludedPackages are matched by package name, EXCLUDED_ACTIVITIES by
                    // targetActivity.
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
                    // Collections.sort is stable, so entries the comparator rates equal, such as
                    // all unlisted apps, keep the order the PackageManager returned.
                    Collections.sort(filteredList, comparator);
                    Iterator<ResolveInfo> iterator = filteredList.iterator();
                    // load labels of the first items before publishing, the rest afterwards
                    for (int i = 0; iterator.hasNext() && i < preloadCount; i++) {
                        ResolveInfo resolveInfo = iterator.next();
                        resolveInfo.activityInfo.loadLabel(packageManager);
                    }
                    // The iterator keeps walking filteredList after it is published, only reading
                    // it, to call loadLabel on the entries past the first preloadCount.
                    publishProgress(Collections.unmodifiableList(filteredList));
                    while (iterator.hasNext()) {
                        ResolveInfo resolveInfo = iterator.next();
                        resolveInfo.activityInfo.loadLabel(packageManager);
                    }
                }
            }
            return null;
        }

        /**
         * Ranks entries by their package's index in PREFERRED_PACKAGES, lower index first;
         * unlisted packages and the demoted cases all share rank 13, the list size, and compare
         * equal to each other.
         */
        public static class PreferredComparator implements Comparator<ResolveInfo> {
            private static final List<String> PREFERRED_PACKAGES = new ArrayList<>( // insert these packages in order to the head of list
                Arrays.asList("com.instagram.android",
                    "com.facebook.katana",
                    "com.whatsapp",
                    "com.facebook.orca",
                    "com.snapchat.android",
                    "org.telegram.messenger",
                    "com.vkontakte.android",
                    "com.google.android.gm",
                    "com.google.android.apps.messaging",
                    "com.viber.voip",
                    "com.pinterest",
                    "com.twitter.android",
                    "com.google.android.apps.plus"));
            private final boolean allowSnapchat;
            public PreferredComparator(boolean allowSnapchat) {
                this.allowSnapchat =allowSnapchat;
            }
            @Override
            public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                final int nPreferredPackages = PREFERRED_PACKAGES.size();
                final String packageLhs = lhs.activityInfo.applicationInfo.packageName;
                final String packageRhs = rhs.activityInfo.applicationInfo.packageName;
                int posLhs = PREFERRED_PACKAGES.indexOf(packageLhs);
                // Three cases fall to the last rank: a package not in the list, the fifth listed
                // package when allowSnapchat is false, and the second listed package when
                // ShareHelper.isProfilePictureShare returns true for the entry's targetActivity.
                posLhs = (posLhs < 0 || (!allowSnapchat && "com.snapchat.android".equals(packageLhs)) || ("com.facebook.katana".equals(packageLhs) && ShareHelper.isProfilePictureShare(lhs.activityInfo.targetActivity)))
                    ? nPreferredPackages : posLhs;
                int posRhs = PREFERRED_PACKAGES.indexOf(packageRhs);
                posRhs = (posRhs < 0 || (!allowSnapchat && "com.snapchat.android".equals(packageRhs)) || ("com.facebook.katana".equals(packageRhs) && ShareHelper.isProfilePictureShare(rhs.activityInfo.targetActivity)))
                    ? nPreferredPackages : posRhs;
                // Example: lhs at index 2 and an unlisted rhs give posRhs 13 > posLhs 2, so -1
                // puts lhs first; two unlisted packages give 13 == 13 and 0.
                if (posRhs > posLhs) {
                    return -1;
                } else if (posRhs == posLhs) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }
}
