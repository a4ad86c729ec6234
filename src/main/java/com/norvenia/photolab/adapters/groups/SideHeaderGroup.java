/*
 * A single header row at the top of the side menu that reports itself as not a valid item. Its top
 * padding comes from topInset, which setTopInset updates and refreshes only on a change. Taps go
 * to a plain View.OnClickListener set through setClickListener, after Utils.isClickBlocked has had
 * a chance to stop them.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class SideHeaderGroup extends GroupAdapter {
    final private static String TAG = Utils.getTag(SideHeaderGroup.class);

    private final LayoutInflater inflater;
    private final Context context;

    protected View.OnClickListener clickListener;
    /**
     * Applied in pixels as the header's top padding; 0 until setTopInset is called.
     */
    public int topInset = 0;

    public SideHeaderGroup(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        // No position counts as a valid item, the header's only row included.
        return false;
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

    /**
     * Stores the inset and, when it changed, rebinds the header row, which takes it as its top
     * padding.
     */
    public final void setTopInset(int topInset) {
        if (this.topInset == topInset) return;
        this.topInset = topInset;
        // Falls back to a full notifyDataSetChanged when notifyGroupChanged returns false.
        if (!notifyGroupChanged()) {
            notifyDataSetChanged();
        }
    }

    public final void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.side_item_header, parent, false);
        return new SideHeaderGroup.HeaderViewHolder(this, view);
    }

    /**
     * Left, right and bottom padding are kept as set by the layout; only the top is replaced.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The header starts below the status bar that the drawer is drawn under.
        vh.itemView.setPadding(vh.itemView.getPaddingLeft(), topInset, vh.itemView.getPaddingRight(),
                vh.itemView.getPaddingBottom());
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final SideHeaderGroup group;

            public HeaderViewHolder(SideHeaderGroup group,View view) {
                super(view);
                this.group=group;
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (Utils.isClickBlocked(view)) return;

                // The listener is read on each click, so one set after the row is created still
                // takes effect; with none set, taps do nothing.
                if (this.group.clickListener != null)
                    this.group.clickListener.onClick(view);
            }
        }
}
