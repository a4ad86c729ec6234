/*
 * Shows a list of search result tags, one row per CompositionAPI.Tag. Each row holds the term with
 * a "#" prefix and a plural-aware count of matching compositions. Tapping a row goes through
 * SearchListAdapter$1, which opens the tag's screen. The fragment reference is kept so that the
 * click handler can check it before navigating.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.fragments.SearchFragment;

import java.util.ArrayList;
import java.util.List;
import android.widget.TextView;

public class SearchListAdapter extends RecyclerView.Adapter {

    SearchFragment fragment;
    final Context context;
    /**
     * The list is public and starts empty, so the adapter shows no rows until a caller fills it.
     * Whoever replaces or changes it must also notify the adapter, since nothing here does.
     */
    public List<CompositionAPI.Tag> tags;

    public SearchListAdapter(SearchFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
        tags = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_list_item, parent, false);
        return new SearchListAdapter.ViewHolder(this, itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchListAdapter.ViewHolder viewHolder = (SearchListAdapter.ViewHolder) holder;

        // The position must be inside tags. RecyclerView only binds positions below getItemCount,
        // and that count is tags.size().
        final CompositionAPI.Tag tag = tags.get(position);
        viewHolder.tagName.setText("#" + tag.term);
        // A new listener is made on every bind with the tag for this position. A recycled row
        // therefore opens its current tag, not the one it showed before.
        viewHolder.container.setOnClickListener(new SearchListAdapter$1(this, tag));
        // amountResults is passed twice, once to choose the plural form and once as the format
        // argument. For example, 1 picks the singular string and 5 picks the plural form with 5
        // filled in.
        viewHolder.compositionsCount.setText(context.getResources().getQuantityString(R.plurals.mixes_composition,
                tag.amountResults, tag.amountResults));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final SearchListAdapter adapter;
        public View container;
        public TextView tagName;
        public TextView compositionsCount;

        public ViewHolder(SearchListAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            // The whole row view is the click target, not just the text.
            this.container = itemView;
            this.tagName = ((TextView) itemView.findViewById(R.id.tag_name));
            this.compositionsCount = ((TextView) itemView.findViewById(R.id.compositions_count));
        }
    }
}
