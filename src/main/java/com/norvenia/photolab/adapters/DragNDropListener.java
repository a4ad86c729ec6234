/*
 * Callbacks for a drag starting and for an item moving between positions.
 */
package com.norvenia.photolab.adapters;

public interface DragNDropListener {
    boolean onDragStarted();

    void onItemMoved(int fromPos, int toPos);
}
