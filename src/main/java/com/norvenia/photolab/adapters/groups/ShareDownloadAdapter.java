/*
 * A share group with one fixed row showing the download icon and label. It reuses the base
 * share_item layout and click handling, so a tap reaches the same OnItemClickListener as the app
 * rows.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;

public class ShareDownloadAdapter extends ShareBaseAdapter {
    final public static String TAG = Utils.getTag(ShareDownloadAdapter.class);

    public ShareDownloadAdapter(Context context, OnItemClickListener listener) {
        super(context, listener);
    }

    @Override
    public final String getGroupTag() {
        // Returns null as its group tag, unlike the app list, which returns its TAG.
        return null;
    }

    @Override
    public int getItemCount() {
        // Always one row; binding ignores the position.
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        final ShareBaseAdapter.ShareItemViewHolder holder = (ShareBaseAdapter.ShareItemViewHolder) vh;
        holder.icon.setImageResource(R.drawable.ic_share_download);
        holder.title.setText(context.getString(R.string.download));
    }
}
