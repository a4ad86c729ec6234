/*
 * Lists share target apps from a list of resolved activities, showing each entry's icon and label.
 * Binding a row first cancels any pending image load on its icon view. It then loads the icon by
 * resource URI from the owning package when the entry names both an icon resource and a package.
 * Otherwise the package manager supplies the icon directly. Any error while binding is printed and
 * reported to analytics instead of being thrown.
 */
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

import java.util.ArrayList;

public class WebShareAppsAdapter extends ShareBaseAdapter {

    public static final String TAG = Utils.getTag(WebShareAppsAdapter.class);

    /**
     * Kept as the list passed in; its size and order define the rows.
     */
    private final ArrayList<ResolveInfo> items;
    private PackageManager packageManager;

    public WebShareAppsAdapter(Context context, ArrayList<ResolveInfo> items, OnItemClickListener clickListener) {
        super(context, clickListener);
        packageManager = context.getPackageManager();
        this.items = items;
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
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ShareBaseAdapter.ShareItemViewHolder itemViewHolder = (ShareBaseAdapter.ShareItemViewHolder) holder;

        try {
            // Cleared first so a recycled row does not later receive an icon requested for an
            // earlier position.
            glide.clear(itemViewHolder.icon);

            ResolveInfo info = getResolveInfo(position);

            String packageName = null;
            if (info.activityInfo != null) {
                packageName = info.activityInfo.packageName;
            }
            int resId = info.getIconResource();
            if (resId != 0 && packageName != null) {
                Uri iconUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resId);

                glide.load(iconUri)
                        .listener(new GlideUtils.AndroidResRequestListener())
                        .into(itemViewHolder.icon);
            } else {
                itemViewHolder.icon.setImageDrawable(info.loadIcon(packageManager));
            }
            itemViewHolder.title.setText(info.loadLabel(packageManager));
        } catch (Throwable ex) {
            ex.printStackTrace();
            AnalyticsUtils.logException(ex, context);
        }

    }

    @Override
    public final Object getItem(int position) {
        return getResolveInfo(position);
    }

    public final ResolveInfo getResolveInfo(int position) {
        // Returns null for any index Utils.isValidIndex rejects, e.g. -1 or items.size().
        if (Utils.isValidIndex(items, position)) {
            return items.get(position);
        }
        return null;
    }

}
