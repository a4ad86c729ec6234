/*
 * Keeps one selected position for a RecyclerView adapter and reflects it on holders. These are
 * either CheckedItemHolder instances or item views that are a StatedView. On a change it updates
 * the old and new rows at once if they are on screen, and otherwise asks for a rebind. Subclasses
 * call updateSelection from binding so rebound or recycled rows show the right state. The attached
 * RecyclerView is tracked so that on-screen holders can be found.
 */
package com.norvenia.photolab.adapters;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.controls.statedview.StatedView;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * NO_POSITION means nothing is selected.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * It becomes true on the first real change and is never reset. Until then updateSelection
     * leaves holders untouched, so the layout's own default check state stays in place.
     */
    public boolean selectionChanged = false;
    private RecyclerView recyclerView;

    protected SelectableAdapter() {
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only one RecyclerView is tracked. Attaching to a second one replaces the first, and any
        // detach clears it.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    public void setSelectedPosition(int position) {
        // Selecting the current position again does nothing. It does not set selectionChanged and
        // sends no notifications.
        if (position == this.selectedPosition) {
            return;
        }

        this.selectionChanged = true;

        int oldSelection = this.selectedPosition;
        this.selectedPosition = position;

        // While detached, only the fields change. The new state is applied later through
        // updateSelection when rows are bound.
        if (this.recyclerView != null) {
            // Update visible holders directly, otherwise request a rebind
            if (oldSelection != RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(oldSelection);
                if (holder != null) {
                    setHolderChecked(holder, false);
                } else {
                    notifyItemChangedAt(oldSelection);
                }
            }

            if (position != RecyclerView.NO_POSITION) {
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    setHolderChecked(holder, true);
                } else {
                    notifyItemChangedAt(position);
                }
            }
        }
    }

    /**
     * Subclasses should call this from onBindViewHolder. Without it, a rebound row could keep the
     * checked state of the item it showed before.
     */
    protected final void updateSelection(RecyclerView.ViewHolder holder, int position) {
        if (this.selectionChanged) {
            setHolderChecked(holder, position == this.selectedPosition);
        }
    }

    private void notifyItemChangedAt(int position) {
        // A stale selection can point past the end after the list shrinks. For example, an old
        // selection of 5 with only 3 items is skipped rather than notified.
        if (position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    private static void setHolderChecked(RecyclerView.ViewHolder holder, boolean checked) {
        if (holder == null) return;
        // Other holder types are left unchanged, so selection has no visible effect on them.
        if (holder instanceof GroupRecyclerViewAdapter.CheckedItemHolder) {
            ((GroupRecyclerViewAdapter.CheckedItemHolder) holder).setChecked(checked);
        } else if (holder.itemView instanceof StatedView) {
            ((StatedView) holder.itemView).setChecked(checked);
        }
    }

}
