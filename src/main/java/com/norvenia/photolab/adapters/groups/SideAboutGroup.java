/*
 * A side-menu group with one about row. The click listener comes from setOnItemClickListener and
 * is looked up by the row's click handler on each click, so it can be set after the row exists.
 * tabletLayout is read once from resources at construction and decides the title typeface. The
 * holder implements CheckedItemHolder so the owning GroupRecyclerViewAdapter can mark the row
 * checked through its StatedView.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;
import android.graphics.Typeface;
import android.widget.TextView;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;

public class SideAboutGroup extends GroupAdapter {
    final static private String TAG = Utils.getTag(SideAboutGroup.class);
    private final LayoutInflater inflater;
    private final Context context;

    final boolean tabletLayout;
    OnItemClickListener listener;

    public SideAboutGroup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.tabletLayout = context.getResources().getBoolean(R.bool.tablet_layouts);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        // Only position 0, the single row, is valid.
        return position == 0;
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.side_item_about, parent, false);
        return new SideAboutGroup.ItemHolder(this, view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        SideAboutGroup.ItemHolder holder = (SideAboutGroup.ItemHolder) vh;
        // The title is the fixed about string resource; the position is not used.
        holder.title.setText(
                R.string.about
        );
    }

    public final static class ItemHolder extends RecyclerView.ViewHolder
                implements GroupRecyclerViewAdapter.CheckedItemHolder {
            final  SideAboutGroup group;
            public final StatedView statedView;
            public final TextView title;

            public ItemHolder(SideAboutGroup group, View itemView) {
                super(itemView);
                this.group = group;
                statedView = itemView.findViewById(R.id.stated_view);
                title = itemView.findViewById(android.R.id.text1);
                // On non-tablet layouts the title is forced to sans-serif; tablet layouts keep the
                // typeface from side_item_about.
                if (!group.tabletLayout) {
                    title.setTypeface(Typeface.SANS_SERIF);
                }
                itemView.setOnClickListener(new SideAboutGroup$ItemHolder$1(this, group));
            }

            @Override
            public final void setChecked(boolean checked) {
                statedView.setChecked(checked);
            }

        }
}
