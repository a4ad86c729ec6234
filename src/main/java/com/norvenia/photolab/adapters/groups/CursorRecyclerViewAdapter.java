/*
 * Exposes the rows of an Android Cursor as list items whose stable ids come from the cursor's _id
 * column. swapCursor installs a cursor: it moves the data-set observer from the old cursor to the
 * new one and marks the data valid. From then on the observer flips dataValid when the content
 * changes or is invalidated, and refreshes the list each time. Every read first moves the one
 * shared cursor to the requested row, so a cursor returned by getCursorAt stays on that row only
 * until the next call that moves it. Subclasses fill their views in bindCursorViewHolder.
 */
package com.norvenia.photolab.adapters.groups;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.utils.Utils;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends GroupAdapter<VH> {

    /**
     * Shared by every accessor, each of which repositions it, so code holding this reference
     * cannot count on its current row staying put.
     */
    public Cursor cursor;
    private int idColumn;
    /**
     * false until swapCursor installs a non-null cursor. Invalidation sets it back to false, which
     * makes the count zero and cursor lookups return null.
     */
    boolean dataValid;
    private DataSetObserver observer;

    public CursorRecyclerViewAdapter() {
        cursor = null;
        dataValid = false;
        idColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        observer = new NotifyingDataSetObserver();
        if (cursor != null) {
            cursor.registerDataSetObserver(observer);
        }
        // Stable ids let RecyclerView match views to rows by the _id values from getItemId across
        // full refreshes.
        setHasStableIds(true);
    }

    @Override
    public final Object getItem(int position) {
        return getCursorAt(position);
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null) {
            return cursor.getCount();
        } else {
            return 0;
        }
    }

    @Override
    public long getItemId(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            return cursor.getLong(idColumn);
        } else {
            // Gives -1 when no valid cursor is set or the row cannot be reached, such as position
            // 5 in a 3-row cursor.
            return -1;
        }
    }

    @Override
    public boolean isItemValid(int position) {
        return position >= 0 && dataValid && cursor != null && position < cursor.getCount();
    }

    public final Cursor getCursorAt(int position) {
        if (dataValid && cursor != null && cursor.moveToPosition(position)) {
            // Returns the same cursor instance, positioned on the requested row, not a snapshot of
            // that row.
            return this.cursor;
        } else {
            return null;
        }
    }

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!dataValid) {
            // Binding is expected only while getItemCount is nonzero, and that already requires
            // valid data, so any other case is treated as a hard error.
            throw new IllegalStateException("this should only be called when the cursor is valid");
        } else if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        } else {
            bindCursorViewHolder(viewHolder, position, cursor);
            Utils.setListItemDescription(viewHolder, position);
        }
    }

    public abstract void bindCursorViewHolder(VH viewHolder, int position, Cursor cursor);

    public Cursor swapCursor(Cursor newCursor, boolean notifyOnChange) {
        // Passing the current cursor again changes nothing and returns null, which looks the same
        // to the caller as having had no previous cursor.
        if (newCursor == cursor) {
            return null;
        }
        Cursor oldCursor = cursor;

        if (oldCursor != null && observer != null) {
            oldCursor.unregisterDataSetObserver(observer);
        }

        cursor = newCursor;
        if (cursor != null) {
            if (observer != null) {
                cursor.registerDataSetObserver(observer);
            }
            // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id
            // column, so every cursor passed in must provide one.
            idColumn = newCursor.getColumnIndexOrThrow("_id");
            dataValid = true;
        } else {
            idColumn = -1;
            dataValid = false;
        }

        // Refreshes through the parent group adapter when attached, and notifies this adapter
        // directly only when the group has no parent.
        if (notifyOnChange && !super.notifyGroupChanged()) {
            notifyDataSetChanged();
        }
        // The old cursor is handed back without being closed, so closing it is up to the caller.
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {

        @Override
        public void onChanged() {
            super.onChanged();
            // Fresh content makes the cursor usable again, so rows come back after an earlier
            // invalidation.
            dataValid = true;

            if (!notifyGroupChanged()) {
                notifyDataSetChanged();
            }

        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;

            if (!notifyGroupChanged()) {
                notifyDataSetChanged();
            }
        }
    }
}
