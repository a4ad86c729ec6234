/*
 * Shows a single header row naming the original author of reposted items. The row appears only
 * when user is set and reports itself valid. getItemCount reads the field on every call, and
 * assigning the field triggers no notification here. Holders put a tap handler on the text view
 * that looks up itemClickListener at tap time.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import android.widget.TextView;

public class RepostHeaderAdapter extends GroupAdapter {
    public static final String TAG = Utils.getTag(RepostHeaderAdapter.class);

    protected final Context context;
    private final LayoutInflater inflater;
    protected OnItemClickListener itemClickListener;
    /**
     * Read when counting rows and on every bind; null or invalid means the header is not shown.
     */
    public CompositionAPI.User user;

    public RepostHeaderAdapter(@NonNull Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return user != null && user.isValid() ? 1 : 0;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final boolean isItemValid(int position) {
        // No item is ever valid and there is no item object.
        return false;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.repost_header, parent, false);
        return new RepostHeaderAdapter.ItemHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final RepostHeaderAdapter.ItemHolder iholder = (RepostHeaderAdapter.ItemHolder) holder;
        // In a staggered grid the header spans every column; other layout managers keep their own
        // params.
        if (iholder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            // make it span on the whole width
            ((StaggeredGridLayoutManager.LayoutParams) iholder.itemView.getLayoutParams()).setFullSpan(true);
        }
        // The user's short print name is placed into the string resource, and the result is parsed
        // as HTML so the resource's markup is styled.
        iholder.textView.setText(CompatibilityHelper.fromHtml(context.getString(R.string.mixes_reposts_orig_auhtor, (user != null ? user.getShortPrintName() : null))));
    }

    public static class ItemHolder extends RecyclerView.ViewHolder
    {
        final TextView textView;
        final RepostHeaderAdapter adapter;

        public ItemHolder(RepostHeaderAdapter adapter, View itemView)
        {
            super(itemView);
            this.adapter = adapter;
            this.textView = itemView.findViewById(android.R.id.text1);
            // The tap handler sits on the text view only, not on the whole row.
            this.textView.setOnClickListener(new RepostHeaderAdapter$ItemHolder$1(this, adapter));
        }
    }
}
