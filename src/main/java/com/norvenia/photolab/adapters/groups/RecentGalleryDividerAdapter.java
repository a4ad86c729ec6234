/*
 * Shows either one fixed divider row naming a source of recent photos, or no row at all.
 * setVisible switches the count between 1 and 0. It notifies the group only when the flag changes,
 * so repeated calls with the same value cause no refresh. The text comes from the Type given at
 * construction and is set once when the holder is created, so binding has nothing to do.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.utils.Utils;
import android.widget.TextView;

public class RecentGalleryDividerAdapter extends GroupAdapter {
    public static final String TAG = Utils.getTag(RecentGalleryDividerAdapter.class);

    protected final Context context;
    private final LayoutInflater inflater;
    private final RecentGalleryDividerAdapter.Type type;
    /**
     * Starts false, so the divider stays hidden until setVisible(true).
     */
    private boolean visible;

    public RecentGalleryDividerAdapter(@NonNull Context context, @NonNull RecentGalleryDividerAdapter.Type type) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.type = type;
        this.visible = false;
    }

    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            notifyGroupChanged();
        }
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final boolean isItemValid(int position) {
        // Content is fixed: no item is ever valid, there is no item object, and the id is
        // always 0.
        return false;
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.photo_chooser_recent_gallery_divider, parent, false);
        return new RecentGalleryDividerAdapter.ItemHolder(view, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        /**
         * The layout root must be a TextView; it gets the string resource held by the type.
         */
        public ItemHolder(View itemView, RecentGalleryDividerAdapter.Type type) {
            super(itemView);
            ((TextView) itemView).setText(type.title);
        }
    }

    /**
     * Each source maps to the string resource used as the divider text.
     */
    public enum Type {
        GALLERY(R.string.photo_chooser_recent_gallery),
        FACE(R.string.photo_chooser_recent_gallery_face),
        WEB(R.string.photo_chooser_recent_web);

        public final int title;

        Type(int title) {
            this.title = title;
        }
    }
}
