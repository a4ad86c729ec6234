/*
 * A group adapter that also carries a position, starting at RecyclerView.NO_POSITION, and reports
 * that position together with its group tag and item count in its string form.
 */
package com.norvenia.photolab.adapters.embeddeds;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.groups.GroupAdapter;

public abstract class EmbeddedAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    /**
     * Stays NO_POSITION until a subclass or same-package code assigns it.
     */
    protected int position = RecyclerView.NO_POSITION;

    public final int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return getGroupTag() + "(position=" + position + ", itemCount=" + getItemCount() + ")";
    }
}
