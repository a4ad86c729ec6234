/*
 * Base type for the groups that a GroupRecyclerViewAdapter combines: each group supplies its rows,
 * a tag, per-row data and a section char. Refreshes go through the parent held in recyclerAdapter
 * whenever one is set. The notify methods return whether a parent was present, so a subclass can
 * fall back to notifying itself when detached, as CursorRecyclerViewAdapter does. The holder
 * lifecycle overrides only forward to the superclass, and three of them are final so groups cannot
 * change that behavior.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;

public abstract class GroupAdapter<VH extends RecyclerView.ViewHolder> extends SelectableAdapter<VH> {

    /**
     * Public so the combining adapter can assign it; while it is null, both notify methods return
     * false and do nothing.
     */
    public GroupRecyclerViewAdapter recyclerAdapter;

    public abstract String getGroupTag();

    public abstract boolean isItemValid(int position);

    public abstract Object getItem(int position);

    public abstract char getItemSection(int position);

    public void detachAdapter(GroupRecyclerViewAdapter recyclerAdapter) {
        // Clears the link whichever adapter is passed, so notifications go nowhere until
        // recyclerAdapter is assigned again.
        this.recyclerAdapter = null;
    }

    public boolean notifyGroupChanged() {
        if (recyclerAdapter != null) {
            // Any change in this group refreshes the whole parent list, not just this group's
            // rows.
            recyclerAdapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * The position inside this group is mapped to the parent's position.
     */
    public final boolean notifyGroupItemChanged(int localPosition) {
        if (recyclerAdapter != null) {
            recyclerAdapter.notifyItemChanged(recyclerAdapter.getGlobalPosition(this, localPosition));
            return true;
        }
        return false;
    }

    /**
     * Does nothing by default; groups that take their listener after construction override it, as
     * ComboBuilderAdapter does.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {

    }

    @Override
    public String toString() {
        return getGroupTag() + "(itemCount=" + getItemCount() + ")";
    }

    @Override
    public void onViewRecycled(VH holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public final boolean onFailedToRecycleView(VH holder) {
        return super.onFailedToRecycleView(holder);
    }

    @Override
    public final void onViewAttachedToWindow(VH holder) {
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public final void onViewDetachedFromWindow(VH holder) {
        super.onViewDetachedFromWindow(holder);
    }
}
