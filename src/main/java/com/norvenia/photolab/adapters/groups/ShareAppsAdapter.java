package com.norvenia.photolab.adapters.groups;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.GlideUtils$AndroidResRequestListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;

import java.util.Collections;
import java.util.List;

/**
 * Share group listing the apps that can receive an image; its rows are filled in by
 * ShareAppsAdapter$LoadAppsListAsyncTask.
 */
public class ShareAppsAdapter extends ShareBaseAdapter {
    final public static String TAG = Utils.getTag(ShareAppsAdapter.class);

    // activities that are never offered as share targets
    static final List<String> EXCLUDED_ACTIVITIES = Collections.singletonList("com.facebook.qrcode.QRCodeActivity");
    private PackageManager packageManager;
    /**
     * The load task replaces this list as a whole, and never with null. It starts empty, so the
     * group shows no rows until the first publish.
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
        // Out-of-range positions return null instead of throwing.
        return Utils.isValidIndex(items, position) ? items.get(position) : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final ShareBaseAdapter$ShareItemViewHolder holder = (ShareBaseAdapter$ShareItemViewHolder) vh;
        try {
            // Cancel any Glide load still pending on a recycled holder, so an old icon cannot land
            // on this row.
            glide.clear(holder.icon);
            final ResolveInfo info = items.get(position);
            final String packageName = info.activityInfo != null ? info.activityInfo.packageName : null;
            final int resource = info.getIconResource();
            if (resource != 0 && packageName != null) {
                final Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resource);
                glide.load(uri)
                        .a(new GlideUtils$AndroidResRequestListener())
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
}
