/*
 * Tracks which rows of a RecyclerView are selected in a multi-select mode and wires the click and
 * long-click handlers that change that selection. Selections are stored as positions inside the
 * row's group, mapped from adapter positions through GroupRecyclerViewAdapter when the
 * RecyclerView uses one, and as raw adapter positions otherwise. A long click on an unselected row
 * adds it and starts the mode; while anything is selected, a plain click toggles the row instead
 * of opening it. Binding code calls updateChecked so each row's checked look follows the list, and
 * saveState plus the constructor's saved list carry the selection across recreation.
 */
package com.norvenia.photolab.adapters;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

public class MultiChoiceController<VH extends MultiChoiceController.MultiChoiceViewHolder> {

    /**
     * Set only when the given adapter is a GroupAdapter; clearSelection needs it to map group
     * positions back to adapter positions.
     */
    private final GroupAdapter<VH> groupAdapter;
    /**
     * Group positions, not adapter positions; when a saved list is passed to the constructor, this
     * is that very list.
     */
    public final ArrayList<Integer> selectedPositions;
    final OnMultiChoiceListener listener;

    public MultiChoiceController(RecyclerView.Adapter<VH> recyclerAdapter, OnMultiChoiceListener listener, ArrayList<Integer> savedChoiceState) {
        this.groupAdapter = recyclerAdapter instanceof GroupAdapter ? (GroupAdapter<VH>) recyclerAdapter : null;
        this.listener = listener;
        this.selectedPositions = savedChoiceState != null ? savedChoiceState : new ArrayList<Integer>();
    }

    public final void saveState(Bundle outState, String key) {
        int size = selectedPositions.size();
        // An empty selection writes no entry under the key; copying keeps later changes to the
        // live list out of the bundle.
        if (size > 0) {
            ArrayList<Integer> value = new ArrayList<Integer>(size);
            value.addAll(selectedPositions);
            outState.putIntegerArrayList(key, value);
        }
    }

    public final void clearSelection(RecyclerView recyclerView) {
        // Copy first so the list is already empty when rows redraw, while the old positions stay
        // known for the notifications.
        ArrayList<Integer> selectedPositionsCopy = (ArrayList<Integer>) selectedPositions.clone();
        selectedPositions.clear();
        if(recyclerView != null){
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Each stored group position is mapped back to its adapter position; positions that no
            // longer map are skipped.
            if (groupAdapter != null && adapter instanceof GroupRecyclerViewAdapter) {
                GroupRecyclerViewAdapter recyclerAdapter = (GroupRecyclerViewAdapter) adapter;
                for (int item : selectedPositionsCopy) {
                    int adapterPosition = recyclerAdapter.getGlobalPosition(groupAdapter, item);
                    if(adapterPosition != RecyclerView.NO_POSITION) {
                        recyclerAdapter.notifyItemChanged(adapterPosition);
                    }
                }
            } else if (adapter != null){
                // Without grouping the stored positions are adapter positions and are notified
                // directly.
                for (int item : selectedPositionsCopy) {
                    adapter.notifyItemChanged(item);
                }
            }
        }
    }

    /**
     * Replaces the listeners the holder put on its selectionView with selection-aware ones and
     * returns the same holder; holders without a selectionView come back unchanged.
     * clickCallsLongClick makes a plain click outside selection mode also try to select the row
     * before the holder's onClick runs.
     */
    public final VH attachListeners(RecyclerView recyclerView, VH viewHolder, boolean clickCallsLongClick) {
        if (viewHolder.selectionView != null) {
            final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    // A blocked click returns false, so the long press is not consumed.
                    if (Utils.isClickBlocked(v)) {
                        return false;
                    }

                    int adapterPosition = viewHolder.getAdapterPosition();
                    // map the adapter position to the position inside the group
                    int groupPosition = adapterPosition;
                    // Positions that cannot be mapped become NO_POSITION, e.g. a row being removed
                    // or one for which getPositionInfo returns null.
                    if (groupPosition != RecyclerView.NO_POSITION) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter instanceof GroupRecyclerViewAdapter){
                            GroupRecyclerViewAdapter.PositionInfo pi = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(groupPosition);
                            groupPosition = pi != null ? pi.positionInGroup : RecyclerView.NO_POSITION;
                        }
                    }

                    // Long-pressing a row already selected changes nothing and returns false.
                    if (groupPosition != RecyclerView.NO_POSITION
                            && !selectedPositions.contains(groupPosition)) {

                        // Checked before adding, so a disabled row never enters the list.
                        if (!viewHolder.isSelectionEnabled()) {
                            listener.onSelectionBlocked();
                            return false;
                        }

                        selectedPositions.add(groupPosition);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            // Notify with the adapter position, which is what the RecyclerView
                            // redraws; the list holds the group position.
                            adapter.notifyItemChanged(adapterPosition);
                        }
                        // Size 1 right after an add means this is the first selection, so the mode
                        // starts before the count is reported.
                        if (selectedPositions.size() == 1) {
                            listener.onSelectionStarted();
                        }

                        listener.onSelectionChanged(selectedPositions.size());

                        return true;
                    }

                    return false;
                }
            };

            viewHolder.selectionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int numSelected = selectedPositions.size();
                    // Clicks toggle only while something is selected; otherwise they fall through
                    // to the normal click below.
                    if (numSelected > 0) {
                        int adapterPosition = viewHolder.getAdapterPosition();
                        // map the adapter position to the position inside the group
                        int groupPosition = adapterPosition;
                        if (groupPosition != RecyclerView.NO_POSITION) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter instanceof GroupRecyclerViewAdapter){
                                GroupRecyclerViewAdapter.PositionInfo pi = ((GroupRecyclerViewAdapter) adapter).getPositionInfo(groupPosition);
                                groupPosition = pi != null ? pi.positionInGroup : RecyclerView.NO_POSITION;
                            }
                        }

                        if (groupPosition != RecyclerView.NO_POSITION) {

                            if (!viewHolder.isSelectionEnabled()) {
                                listener.onSelectionBlocked();
                                return;
                            }

                            // remove(Integer) removes by value; remove(int) would remove by index,
                            // so group position 3 would drop the fourth entry instead.
                            if (selectedPositions.remove(Integer.valueOf(groupPosition))) {
                                //unchecked
                                if (numSelected == 1) {
                                    // numSelected was taken before removal, so 1 means the list is
                                    // now empty and the mode ends instead of reporting a count of
                                    // 0.
                                    listener.onSelectionEnded();
                                } else {
                                    listener.onSelectionChanged(selectedPositions.size());
                                }
                            } else {
                                //checked
                                selectedPositions.add(groupPosition);
                                listener.onSelectionChanged(selectedPositions.size());
                            }

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyItemChanged(adapterPosition);
                            }
                            // A toggle consumes the click, so the holder's onClick is not called
                            // in selection mode.
                            return;
                        }
                    }

                    // With no selection, or a row that cannot be mapped, the click may first try
                    // to start selection and is then passed to the holder.
                    if (clickCallsLongClick) {
                        longClickListener.onLongClick(v);
                    }
                    viewHolder.onClick(v);
                }
            });

            viewHolder.selectionView.setOnLongClickListener(longClickListener);
        }

        return viewHolder;
    }

    /**
     * Call while binding with the row's group position; holders without a statedView are left
     * alone.
     */
    public final void updateChecked(VH viewHolder, int groupPosition) {
        boolean checked = selectedPositions.contains(groupPosition);
        if (viewHolder.statedView != null) {
            viewHolder.statedView.setChecked(checked);
        }
    }

    /**
     * Subclasses supply the tappable selectionView and an optional StatedView that shows the
     * checked state; their own onClick and onLongClick stay attached only until attachListeners
     * replaces them.
     */
    public static abstract class MultiChoiceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public final View selectionView;
        public final StatedView statedView;

        public MultiChoiceViewHolder(View itemView, View selectionView, StatedView statedView) {
            super(itemView);
            this.selectionView = selectionView;
            this.statedView = statedView;

            if (this.selectionView != null) {
                this.selectionView.setClickable(true);
            }

            if (this.selectionView != null) {
                this.selectionView.setOnClickListener(this);
                this.selectionView.setOnLongClickListener(this);
            }
        }

        /**
         * Subclasses return false to refuse selection; the controller then calls
         * onSelectionBlocked.
         */
        public boolean isSelectionEnabled() {
            return true;
        }
    }

    /**
     * Started on the first selection, changed with the new count, ended when a click unchecks the
     * last row, blocked when a disabled row is tried; clearSelection calls none of them.
     */
    public interface OnMultiChoiceListener {

        void onSelectionStarted();

        void onSelectionChanged(int checkedCount);

        void onSelectionEnded();

        void onSelectionBlocked();

    }

}
