/*
 * Shows a group of tag chips inside a grouped RecyclerView. Each chip is a TextView that shows a
 * "#term" label, or a "more" icon when the item is the shared placeholderTag. setTags swaps in a
 * new list and calls notifyGroupChanged. Binding and getItem read through getTagAt, which returns
 * null outside the list. Clicks go from each TagHolder to the adapter's OnItemClickListener,
 * unless Utils.isClickIgnored rejects them.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;

import java.util.List;
import android.widget.TextView;

public class TagChipAdapter extends GroupAdapter {
    public static final String logTag = Utils.getLogTag(TagChipAdapter.class);
    // Marker item shown as the "more tags" chip
    public static final CompositionAPI.Tag placeholderTag = new CompositionAPI.Tag();

    private final Context context;
    private final boolean useLightStyle;

    /**
     * The list may be null before setTags is called. getItemCount then returns 0 and getTagAt
     * returns null.
     */
    protected List<CompositionAPI.Tag> tags;
    private final LayoutInflater inflater;
    OnItemClickListener clickListener;

    public TagChipAdapter(Context context, boolean useLightStyle) {
        this.context = context;
        // The light style is always used, regardless of the argument
        this.useLightStyle = true;
        this.inflater = LayoutInflater.from(this.context);
        // Stable ids rely on getItemId below.
        this.setHasStableIds(true);
    }

    @Override
    public final void setOnItemClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public final void setTags(List<CompositionAPI.Tag> tags) {
        // The caller's list is kept by reference. Later changes to it need another setTags call or
        // a notification to be shown.
        this.tags = tags;
        notifyGroupChanged();
    }

    @Override
    public final String getGroupTag() {
        return TagChipAdapter.logTag;
    }

    @Override
    public final Object getItem(int position) {
        return getTagAt(position);
    }

    public final CompositionAPI.Tag getTagAt(int position) {
        // An out-of-range or null list gives null instead of throwing, so callers must handle
        // null.
        return Utils.isValidIndex(this.tags, position) ? this.tags.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.tags == null ? 0 : this.tags.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, not anything from the tag. Inserting a tag at 0 therefore
        // gives every following tag a new id.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // useLightStyle is always true, so only the light chip layout is ever inflated.
        View headerChip = this.inflater.inflate(useLightStyle ? R.layout.tag_feed_chip_light : R.layout.tag_feed_chip, parent, false);
        return new TagChipAdapter.TagHolder(this, headerChip);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagChipAdapter.TagHolder itemHolder = (TagChipAdapter.TagHolder) holder;
        CompositionAPI.Tag tag = getTagAt(position);
        // A null tag leaves the chip as it was, which may be the text and icon from an earlier
        // bind of a recycled holder.
        if (tag != null) {
            // Identity comparison is used, so only the shared placeholderTag instance becomes the
            // "more" chip. Another Tag with the same fields is shown as a normal tag.
            if (tag == placeholderTag) {
                itemHolder.chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_tags, 0, 0, 0);
                // The text is cleared so the placeholder shows only the icon.
                itemHolder.chip.setText("");
            } else {
                // The icon is removed explicitly because this holder may have been showing the
                // placeholder before it was recycled.
                itemHolder.chip.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                itemHolder.chip.setText("#" + tag.term);
            }
        }
    }

    @Override
    public final boolean isItemValid(int position) {
        // Every position is reported as valid, including positions where getTagAt would return
        // null.
        return true;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class TagHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        final TagChipAdapter adapter;
        public final TextView chip;

        public TagHolder(TagChipAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            this.chip = (TextView) itemView;
            // The holder itself is the listener, so one listener object serves the chip for the
            // holder's whole life.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Clicks that Utils.isClickIgnored flags never reach the adapter's listener.
            if (Utils.isClickIgnored(v)) {
                return;
            }
            if (this.adapter.clickListener != null) {
                this.adapter.clickListener.onItemClick(this, v);
            }
        }
    }
}
