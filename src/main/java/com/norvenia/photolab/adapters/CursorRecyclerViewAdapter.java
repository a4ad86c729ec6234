/*
 * Abstract RecyclerView adapter base that exposes a public Cursor and is declared Validable.
 */
package com.norvenia.photolab.adapters;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements Validable {

    public Cursor cursor;
}
