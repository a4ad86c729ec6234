package com.norvenia.photolab.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several group adapters one after another in one RecyclerView. Global positions run
 * through the groups in list order; getPositionInfo maps a global position to its group and the
 * position inside it. Each group gets this adapter as its parent, and its own change
 * notifications are passed on.
 */
public class GroupRecyclerViewAdapter extends SelectableAdapter<RecyclerView.ViewHolder> {
    private final String logTag = Utils.getTag(GroupRecyclerViewAdapter.class);

    protected final List<GroupAdapter> adapters;

    /**
     * Global view types: index i holds the group index and the group's own view type of global
     * type i.
     */
    private final List<int[]> viewTypes = new ArrayList<>();

    public GroupRecyclerViewAdapter(List<? extends GroupAdapter> adapters) {
        this.adapters = new ArrayList<>(adapters);
        for (GroupAdapter adapter : this.adapters) {
            adapter.recyclerAdapter = this;
        }
    }

    protected String getLogTag() {
        return logTag;
    }

    /**
     * Where a global position lies. position is the global position, positionInGroup the position
     * inside adapter, groupIndex the index of adapter in the list of groups.
     */
    public static class PositionInfo {
        public final int position;
        public final int groupIndex;
        public final GroupAdapter adapter;
        public final int positionInGroup;

        public PositionInfo(int position, int groupIndex, GroupAdapter adapter, int positionInGroup) {
            this.position = position;
            this.groupIndex = groupIndex;
            this.adapter = adapter;
            this.positionInGroup = positionInGroup;
        }

        @Override
        public String toString() {
            return "PositionInfo(position=" + position + ", groupIndex=" + groupIndex
                    + ", adapter=" + adapter + ", positionInGroup=" + positionInGroup + ")";
        }
    }

    /**
     * A view holder that shows the selected state itself.
     */
    public interface CheckedItemHolder {
        void setChecked(boolean checked);
    }

    /**
     * Returns null, and logs, for a position outside every group.
     */
    public PositionInfo getPositionInfo(int globalPosition) {
        if (globalPosition >= 0) {
            int start = 0;
            for (int i = 0; i < adapters.size(); i++) {
                GroupAdapter adapter = adapters.get(i);
                int count = adapter.getItemCount();
                if (globalPosition < start + count) {
                    return new PositionInfo(globalPosition, i, adapter, globalPosition - start);
                }
                start += count;
            }
        }
        new IllegalStateException("Invalid position " + globalPosition + ", " + toDebugString()).printStackTrace();
        return null;
    }

    /**
     * Returns null, and logs, when the group is not in this adapter.
     */
    public PositionInfo findPositionInfo(GroupAdapter viewGroup, int innerPosition) {
        int start = 0;
        for (int i = 0; i < adapters.size(); i++) {
            GroupAdapter adapter = adapters.get(i);
            if (adapter == viewGroup) {
                return new PositionInfo(start + innerPosition, i, adapter, innerPosition);
            }
            start += adapter.getItemCount();
        }
        new IllegalStateException("Invalid group: " + viewGroup + ", Invalid inner position: " + innerPosition + ", " + toDebugString()).printStackTrace();
        return null;
    }

    /**
     * The global position of a group's item, or NO_POSITION when the group is not in this adapter.
     */
    public int getGlobalPosition(GroupAdapter group, int innerPosition) {
        PositionInfo info = findPositionInfo(group, innerPosition);
        return info != null ? info.position : RecyclerView.NO_POSITION;
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < getItemCount();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        for (GroupAdapter adapter : adapters) {
            adapter.setOnItemClickListener(listener);
        }
    }

    /**
     * Makes every group point at this adapter again and rebinds the whole list.
     */
    public void notifyGroupsChanged() {
        for (GroupAdapter adapter : adapters) {
            adapter.recyclerAdapter = this;
        }
        notifyDataSetChanged();
    }

    /**
     * Detaches every group; their later changes no longer reach this adapter.
     */
    public void release() {
        for (GroupAdapter adapter : adapters) {
            adapter.detachAdapter(this);
        }
    }

    public String toDebugString() {
        StringBuilder sb = new StringBuilder(getLogTag()).append("(itemCount=").append(getItemCount()).append(", groups=[");
        for (int i = 0; i < adapters.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(adapters.get(i));
        }
        return sb.append("])").toString();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (GroupAdapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) return RecyclerView.INVALID_TYPE;
        int innerType = info.adapter.getItemSection(info.positionInGroup);
        for (int i = 0; i < viewTypes.size(); i++) {
            int[] type = viewTypes.get(i);
            if (type[0] == info.groupIndex && type[1] == innerType) {
                return i;
            }
        }
        viewTypes.add(new int[]{info.groupIndex, innerType});
        return viewTypes.size() - 1;
    }

    /**
     * Ids of different groups never collide: the group index fills the top bits.
     */
    @Override
    public long getItemId(int position) {
        PositionInfo info = getPositionInfo(position);
        if (info == null) return RecyclerView.NO_ID;
        long id = info.adapter.hasStableIds() ? info.adapter.getItemId(info.positionInGroup) : info.positionInGroup;
        return ((long) info.groupIndex << 48) | (id & 0xFFFFFFFFFFFFL);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int[] type = viewTypes.get(viewType);
        return adapters.get(type[0]).onCreateViewHolder(parent, type[1]);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PositionInfo info = getPositionInfo(position);
        if (info != null) {
            info.adapter.onBindViewHolder(holder, info.positionInGroup);
            updateSelection(holder, position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        PositionInfo info = getPositionInfo(position);
        if (info != null) {
            info.adapter.onBindViewHolder(holder, info.positionInGroup, payloads);
            updateSelection(holder, position);
        }
    }

    private GroupAdapter groupOf(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        return viewType >= 0 && viewType < viewTypes.size() ? adapters.get(viewTypes.get(viewType)[0]) : null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        GroupAdapter adapter = groupOf(holder);
        if (adapter != null) adapter.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        GroupAdapter adapter = groupOf(holder);
        return adapter != null ? adapter.onFailedToRecycleView(holder) : super.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        GroupAdapter adapter = groupOf(holder);
        if (adapter != null) adapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        GroupAdapter adapter = groupOf(holder);
        if (adapter != null) adapter.onViewDetachedFromWindow(holder);
    }
}
