/*
 * Holds one progress row while loading is on and none otherwise, which puts an indeterminate
 * spinner inside the combined list. The flag changes only through setLoading, and setLoading
 * refreshes the parent list only when the value actually changes. Each new holder tints its
 * spinner once when it is created, so binding has nothing to do.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;

public class FaceFinderProgressAdapter extends GroupAdapter {

    public static final String TAG = Utils.getShortTag(FaceFinderProgressAdapter.class);
    private final LayoutInflater inflater;
    protected final Context context;
    private boolean loading = false;

    public FaceFinderProgressAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public final void setLoading(boolean loading) {
        // Skipping equal values avoids a full parent refresh on repeated calls, for example
        // setLoading(true) twice in a row.
        if(this.loading != loading) {
            this.loading = loading;
            notifyGroupChanged();
        }
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        // true yields a single row; false removes the row from the group.
        return loading ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_face_progress, parent, false);
        return new ItemHolder(view, context);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public final boolean isItemValid(int position) {
        return false;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public ItemHolder(View itemView, Context context) {
            super(itemView);

            // The layout must contain a ProgressBar with android.R.id.progress; otherwise
            // findViewById returns null and the next line throws.
            ProgressBar progressBar = itemView.findViewById(android.R.id.progress);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            // The indeterminate drawable can be null, in which case the spinner keeps its default
            // color.
            if (drawable != null) {
                // SRC_IN keeps the drawable's shape and replaces its color with the
                // result_processing_text color.
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.result_processing_text), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
