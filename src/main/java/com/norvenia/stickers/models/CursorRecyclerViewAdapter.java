/*
 * Keeps one Cursor at a time, registered with a DataSetObserver that marks the data valid or
 * invalid and refreshes the whole list on every cursor change. Counts, ids and items are read
 * through the cursor only while it is valid. Subclasses bind a row in onBindViewHolder(VH,
 * Cursor), after the int overload has moved the cursor to the position. swapCursor changes the
 * data and closes each cursor it replaces.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView adapter over the rows of a Cursor. Item ids come from the cursor's _id column
 * when it has one; a cursor that becomes invalid shows as empty until the next swap.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    private Cursor mCursor;
    private boolean mDataValid;
    private int mRowIdColumn;
    /**
     * Keeps mDataValid in step with the cursor: invalidation hides all rows, and a later change
     * shows them again.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            mDataValid = false;
            notifyDataSetChanged();
        }
    };

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        // -1 when there is no cursor or no _id column; getItemId then gives NO_ID.
        mRowIdColumn = mDataValid ? cursor.getColumnIndex("_id") : -1;
        if (cursor != null) {
            cursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Cursor getCursor() {
        return mCursor;
    }

    @Override
    public int getItemCount() {
        return mDataValid && mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public long getItemId(int position) {
        if (mDataValid && mCursor != null && mRowIdColumn >= 0 && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIdColumn);
        }
        return RecyclerView.NO_ID;
    }

    /**
     * The cursor moved to the row, or null when there is no such row.
     */
    public Object getItem(int position) {
        if (mDataValid && mCursor != null && mCursor.moveToPosition(position)) {
            // The same cursor object is returned for every row, so it must be read before another
            // position is moved to.
            return mCursor;
        }
        return null;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        onBindViewHolder(viewHolder, mCursor);
    }

    /**
     * Replaces the cursor and closes the old one.
     */
    public void swapCursor(Cursor newCursor) {
        // The same cursor: it is not registered again and, above all, the cursor still in use is
        // not closed.
        if (newCursor == mCursor) {
            return;
        }
        final Cursor oldCursor = mCursor;
        if (oldCursor != null) {
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (newCursor != null) {
            newCursor.registerDataSetObserver(mDataSetObserver);
            mRowIdColumn = newCursor.getColumnIndex("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        // The old cursor is closed last, after the observer and the field have moved to the new
        // one.
        if (oldCursor != null) {
            oldCursor.close();
        }
    }
}
