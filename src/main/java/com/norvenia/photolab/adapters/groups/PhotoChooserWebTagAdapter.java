/*
 * Shows web image search tags as clickable chips and narrows them by text. The displayed list
 * lives in items and is replaced through setTags, which notifies the group. The filter searches
 * the full list in allTags, so allTags must be filled before filtering, or every query yields an
 * empty list. Filter results come back through publishResults into setTags. The visible flag hides
 * every chip by reporting a count of zero without dropping the list, and each bind reports the tag
 * text to bindedCallback.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class PhotoChooserWebTagAdapter extends GroupAdapter implements Filterable {
    public static final String TAG = Utils.getTag(PhotoChooserWebTagAdapter.class);

    private final LayoutInflater inflater;
    /**
     * Full tag set the filter searches; items holds only the current, possibly filtered, subset.
     */
    public List<ImageSearchAPI.Tag> allTags = null;
    OnItemClickListener itemClickListener;
    protected List<ImageSearchAPI.Tag> items;
    public PhotoChooserWebTagAdapter.OnBindedCallback bindedCallback;
    private ItemFilter filter = new ItemFilter();

    private boolean visible = true;

    @Override
    public final Object getItem(int position) {
        return getTagAt(position);
    }

    public PhotoChooserWebTagAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        setHasStableIds(true);
    }

    /**
     * Only a real change notifies the group, so repeated calls with the same value cause no
     * redraw.
     */
    public final void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            notifyGroupChanged();
        }
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public final void setTags(List<ImageSearchAPI.Tag> tags) {
        this.items = tags;
        notifyGroupChanged();
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final boolean isItemValid(int position) {
        // Every position is reported valid; out-of-range positions are instead caught by getTagAt
        // returning null.
        return true;
    }

    public final ImageSearchAPI.Tag getTagAt(int position) {
        if (Utils.isValidIndex(items, position)) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a tag gets a different id once filtering moves it to another
        // index.
        return position;
    }

    @Override
    public int getItemCount() {
        // A null list and a hidden group both give zero rows.
        return items != null && visible ? items.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return this.filter;
    }

    /**
     * Runs the shared filter asynchronously; the listener hears back after the new list has been
     * published through setTags.
     */
    public final void filter2(CharSequence constraint, Filter.FilterListener listener) {
        getFilter().filter(constraint, listener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.web_image_tag_chip, parent, false);
        return new TagHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TagHolder holder = (TagHolder) viewHolder;

        ImageSearchAPI.Tag tag = getTagAt(position);
        // A null tag from an out-of-range position leaves the chip's text and the callback
        // untouched.
        if (tag != null) {
            holder.label.setText(tag.tag);
            if (bindedCallback != null) {
                bindedCallback.onBound(tag.tag);
            }
        }
    }

    public class TagHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView label;

        public TagHolder(View itemView) {
            super(itemView);
            // The inflated chip layout's root view is itself the TextView.
            this.label = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A click that the utility reports as blocked is dropped before it reaches the
            // listener.
            if (Utils.isClickBlocked(view)) {
                return;
            }

            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, view);
            }
        }
    }


    public interface OnBindedCallback {
        void onBound(String tag);
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both sides are lowercased, so the query "Cat" becomes "cat" and matches both
            // "Wildcats" and "CAT", while "Dog" is left out.
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();

            // With no full list the result is an empty list rather than null, so publishResults
            // still hands setTags a list.
            if (PhotoChooserWebTagAdapter.this.allTags == null) {
                results.count = 0;
                results.values = new ArrayList<ImageSearchAPI.Tag>();
                return results;
            }

            final List<ImageSearchAPI.Tag> list = PhotoChooserWebTagAdapter.this.allTags;
            int count = list.size();
            // Sized to the full list, which is the most that can match.
            ArrayList<ImageSearchAPI.Tag> filtered = new ArrayList<>(count);

            for (int i = 0; i < count; i++) {
                ImageSearchAPI.Tag t = list.get(i);
                if (t.tag.toLowerCase().contains(filterString)) {
                    filtered.add(t);
                }
            }
            results.values = filtered;
            results.count = filtered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The cast holds because performFiltering always stores an ArrayList in values.
            PhotoChooserWebTagAdapter.this.setTags((ArrayList<ImageSearchAPI.Tag>) results.values);
        }
    }
}
