/*
 * Maps between global list positions and positions inside single group adapters. Each
 * EmbeddedAdapter holds a fixed global start of its own, and the other adapters fill the remaining
 * slots in list order. getPositionInfo resolves a global position to its owning adapter and inner
 * index, and findPositionInfo does the reverse for a given adapter and inner index. Embedded
 * adapters with a negative position take no slots.
 */
package com.norvenia.photolab.adapters;

import com.norvenia.photolab.adapters.embeddeds.EmbeddedAdapter;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class EmbeddedRecyclerViewAdapter extends GroupRecyclerViewAdapter {
    private final String logTag = Utils.getTag(EmbeddedRecyclerViewAdapter.class);

    public EmbeddedRecyclerViewAdapter(List<GroupAdapter> adapters) {
        super(adapters);
    }

    @Override
    protected String getLogTag() {
        return logTag;
    }

    /**
     * Works in two passes: the first returns any embedded adapter whose block holds the position
     * and totals the items of embedded blocks starting before it; the second walks the regular
     * adapters from that offset. Example: an embedded block of 3 at 2 and a regular adapter of 5,
     * so global 1 maps to inner 1 and global 6 to inner 3 (6 - 3).
     */
    @Override
    public PositionInfo getPositionInfo(int globalPosition) {
        int embeddedBigGlobalPosition = 0;
        for (int i = 0; i < adapters.size(); i++) {
            GroupAdapter adapter = adapters.get(i);

            if (adapter instanceof EmbeddedAdapter) {
                int position = ((EmbeddedAdapter) adapter).getPosition();
                if (position >= 0) {
                    int count = adapter.getItemCount();
                    if (globalPosition >= position && globalPosition < (position + count)) {
                        return new PositionInfo(globalPosition, i, adapter, globalPosition - position);
                    } else if (globalPosition > position) {
                        embeddedBigGlobalPosition += count;
                    }
                }
            }
        }

        // embedded items placed before the requested position shift the regular ones
        int globalPositionStart = embeddedBigGlobalPosition;

        for (int i = 0; i < adapters.size(); i++) {
            GroupAdapter adapter = adapters.get(i);
            if (adapter instanceof EmbeddedAdapter) continue;

            // count is the global end of this adapter's slots once the embedded offset is added.
            int count = adapter.getItemCount() + globalPositionStart;
            if (globalPosition < count) {
                return new PositionInfo(globalPosition, i, adapter, globalPosition - globalPositionStart);
            } else {
                globalPositionStart = count;
            }
        }

        // The exception is only printed, not thrown; callers receive null.
        new IllegalStateException("Invalid position " + globalPosition + ", " + toDebugString()).printStackTrace();

        return null;
    }

    @Override
    public PositionInfo findPositionInfo(GroupAdapter viewGroup, int innerPosition) {
        // An embedded adapter's global position is its fixed start plus the inner index, so only
        // its index in the list is looked up.
        if (viewGroup instanceof EmbeddedAdapter) {
            int position = ((EmbeddedAdapter) viewGroup).getPosition();
            if (position < 0) return null;
            // confirm that an adapter is present in the collection
            int globalIndex = 0;
            for (GroupAdapter adapter : adapters) {
                if (adapter == viewGroup) {
                    return new PositionInfo(position + innerPosition, globalIndex, viewGroup, innerPosition);
                }
                globalIndex++;
            }
            // else: not found
        } else {
            // Sums the item counts of regular adapters before the target and collects every
            // embedded adapter, including those after it, since only their global starts matter.
            int globalIndex = 0;
            int internalIndex = -1;
            int positionIndexStart = 0;
            List<EmbeddedAdapter> embeddedAdapters = new ArrayList<>(adapters.size());
            for (GroupAdapter adapter : adapters) {
                if (adapter == viewGroup) {
                    internalIndex = globalIndex;
                } else if (adapter instanceof EmbeddedAdapter) {
                    embeddedAdapters.add((EmbeddedAdapter) adapter);
                } else if (internalIndex < 0) {
                    positionIndexStart += adapter.getItemCount();
                }
                globalIndex++;
            }

            if (internalIndex >= 0) {
                int position = positionIndexStart + innerPosition;
                // Pushes the position past each embedded block starting at or before it, then
                // rescans, because a shift can reach a later block. Example: inner 3 of a regular
                // adapter, with an embedded block of 3 at 2, goes from 3 to 6.
                if (embeddedAdapters.size() > 0) {
                    while (true) {
                        boolean found = false;
                        for (EmbeddedAdapter adapter : embeddedAdapters) {
                            int count = adapter.getItemCount();
                            int posInner = adapter.getPosition();
                            if (position >= posInner && posInner >= 0) {
                                position += count;
                                // Each block is removed once counted, so it can't shift the
                                // position twice and the loop ends; breaking right after the
                                // removal keeps the for-each from walking the changed list.
                                embeddedAdapters.remove(adapter);
                                found = true;
                                break;
                            }
                        }
                        if (embeddedAdapters.size() < 1 || !found) break;
                    }
                }
                return new PositionInfo(position, internalIndex, viewGroup, innerPosition);
            }
        }

        new IllegalStateException("Invalid group: " + viewGroup + ", Invalid inner position: "+ innerPosition + ", " + toDebugString()).printStackTrace();

        return null;
    }
}
