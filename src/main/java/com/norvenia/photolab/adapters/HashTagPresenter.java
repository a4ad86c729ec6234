/*
 * Supplies hashtag suggestions to an autocomplete popup by querying the composition API and
 * listing the results in a RecyclerView. createAdapter builds the list adapter, getPopupDimensions
 * sizes the popup, and query runs on each text change. query cancels any request still in flight,
 * starts a new one and, on success, replaces the adapter's tag list and redraws it. The adapter
 * and pending call fields are shared between these steps, so createAdapter must have run before a
 * response arrives. Tapping a row hands its Tag to the presenter's click provider.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.client.RestClient;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.autocomplete.AutocompletePresenter;
import com.norvenia.photolab.utils.autocomplete.RecyclerViewPresenter;
import com.norvenia.stickers.utils.DisplayDimension;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HashTagPresenter extends RecyclerViewPresenter<CompositionAPI.Tag> {

    public static final String logTag = Utils.getTag(HashTagPresenter.class);

    private CompositionAPI api;
    HashTagPresenter.Adapter adapter;
    /**
     * The request whose result is awaited; replaced on every query and cleared only by callbacks
     * of that same call, so a late callback from an older call cannot clear a newer one.
     */
    Call<List<CompositionAPI.Tag>> pendingCall;

    public HashTagPresenter(Context context) {
        super(context);
        api = RestClient.getClient(context);
    }

    @Override
    public final AutocompletePresenter.PopupDimensions getPopupDimensions() {
        AutocompletePresenter.PopupDimensions dimensions = new AutocompletePresenter.PopupDimensions();
        // Half of DisplayDimension.shorterSide, e.g. 1080 gives 540; the height follows the rows.
        dimensions.width = DisplayDimension.shorterSide / 2;
        dimensions.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return dimensions;
    }

    @Override
    public final RecyclerView.Adapter createAdapter() {
        // Kept in a field because onResponse writes the fetched tags into this same adapter.
        adapter = new HashTagPresenter.Adapter(this);
        return adapter;
    }

    @Override
    public final void query(CharSequence query) {
        new StringBuilder("onQuery: ").append(query);

        // Cancel the previous request so its result cannot overwrite this query's; a canceled
        // Retrofit call reports through onFailure, not onResponse.
        if (pendingCall != null && !pendingCall.isCanceled()) {
            pendingCall.cancel();
        }

        // Null or empty text gives no term; otherwise the text is trimmed, so " sun " searches for
        // "sun", and text of only spaces reaches searchHints as an empty string.
        String term = TextUtils.isEmpty(query) ? null : query.toString().trim();

        // With no text the best tags are fetched; with text, hints for the term.
        pendingCall = TextUtils.isEmpty(query) ?
                api.searchBest()
                : api.searchHints(term);

        pendingCall.enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
                // Drop the result if Utils reports the context as destroyed.
                if (Utils.isDestroyed(context)) {
                    return;
                }

                // A failed HTTP status leaves the current list untouched; a successful body, even
                // a null one, replaces it, and getItemCount turns null into zero rows.
                if (response.isSuccessful()) {
                    adapter.tags = response.body();
                    adapter.notifyDataSetChanged();
                }

                // Clear the field only if it still points at this call, since a newer query may
                // already have replaced it.
                if (call == pendingCall) {
                    pendingCall = null;
                }
            }

            @Override
            public void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t) {
                if (call.isCanceled()) {
                    new StringBuilder("isCanceled: ").append(query);
                }
                if (call == pendingCall) {
                    pendingCall = null;
                }
            }
        });
    }

    /**
     * Holds the last fetched tag list and binds each tag to a TextView row.
     */
    class Adapter extends RecyclerView.Adapter {
        final HashTagPresenter presenter;
        List<CompositionAPI.Tag> tags;

        Adapter(HashTagPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final HashTagPresenter.Adapter.Holder hashTagHolder = (HashTagPresenter.Adapter.Holder) holder;
            // tags is not null here because getItemCount returns 0 for a null list, so no row is
            // bound.
            final CompositionAPI.Tag tag = this.tags.get(position);
            // Term "sunset" displays "#sunset"; the Tag itself is stored on the view for the click
            // handler.
            hashTagHolder.label.setText("#" + tag.term);
            hashTagHolder.label.setTag(tag);
        }

        @Override
        public int getItemCount() {
            return tags == null || tags.isEmpty() ? 0 : tags.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // The layout's root must be a TextView, since Holder casts itemView to one.
            return new Holder(this, LayoutInflater.from(presenter.context).inflate(R.layout.item_hashtag, parent,false));
        }

        public class Holder extends RecyclerView.ViewHolder {
            final HashTagPresenter.Adapter adapter;
            TextView label;

            public Holder(HashTagPresenter.Adapter adapter, View itemView) {
                super(itemView);
                this.adapter = adapter;
                label = (TextView) itemView;
                // The Tag is read back from the view at click time, so a recycled row reports the
                // tag it was last bound to.
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof CompositionAPI.Tag) {
                            AutocompletePresenter.ClickProvider provider =
                                    (AutocompletePresenter.ClickProvider) Holder.this.adapter.presenter.clickProvider;
                            if (provider != null) {
                                provider.click(tag);
                            }
                        }
                    }
                });
            }
        }
    }
}
