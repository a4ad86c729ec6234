/*
 * Shows a horizontal strip of font samples and reports the font the user taps. Font ids come from
 * a string-array resource in display order. The adapter tracks the selected index, which
 * selectFont sets from the initial font name, and the constructor scrolls to that index. Each item
 * draws "Abc" in its font and stores its position as a tag. The adapter's click listener reads
 * that tag, moves the selection through picker.fontAdapter, refreshes only the old and new rows,
 * then notifies the listener and logs the choice.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.Utils;

public class ListFontPicker extends FrameLayout {

    public static final String TAG = ListFontPicker.class.getName();

    ListFontPicker.OnFontChangedListener fontListener;


    /**
     * Kept on the picker so the adapter's click listener can reach the adapter through
     * picker.fontAdapter.
     */
    ListFontPicker.FontListAdapter fontAdapter;


    public ListFontPicker(Context context, String editingTextFont) {
        super(context);
        inflate(getContext(), R.layout.stckr_font_picker, this);

        final Context ctx = getContext();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        fontAdapter = new ListFontPicker.FontListAdapter(this, ctx, editingTextFont);
        RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(fontAdapter);

        recyclerView.scrollToPosition(fontAdapter.selectedPosition);
    }

    public void setOnFontChangeListener(ListFontPicker.OnFontChangedListener listener) {
        fontListener = listener;
    }

    static class FontListAdapter extends RecyclerView.Adapter {
        public final String TAG = ListFontPicker.FontListAdapter.class.getName();

        final String[] fonts;
        final ListFontPicker picker;

        protected final LayoutInflater inflater;
        public final String sampleText = "Abc";
        /**
         * Starts at 0, so an unknown initial font selects the first row.
         */
        int selectedPosition;

        private final Context context;

        public FontListAdapter(ListFontPicker picker, Context context, String selectedFont) {
            this.picker = picker;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.fonts = context.getResources().getStringArray(R.array.stckr_ordered_font_ids);
            selectFont(selectedFont);
        }

        /**
         * Scans the whole array without stopping, so the last matching index wins. When nothing
         * matches, the previous selection is kept.
         */
        public final void selectFont(String font) {
            for (int i = 0; i < fonts.length; i++) {
                if (Utils.isStringEqual(fonts[i], font)) {
                    selectedPosition = i;
                }
            }
        }

        @Override
        public int getItemCount() {
            return fonts.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.stckr_popup_font_list_item, parent, false);
            return new ListFontPicker.FontListAdapter.ViewHolder(this, v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListFontPicker.FontListAdapter.ViewHolder viewHolder = (ListFontPicker.FontListAdapter.ViewHolder) holder;

            String s = fonts[position];
            // The typeface is looked up by font id on every bind rather than cached in the holder.
            Typeface tf = AssetTypefaceManager.getTypeface(context, fonts[position]);

            TextView label = viewHolder.label;
            label.setTypeface(tf);
            TextStyle.adoptFontToPreview(label, s);
            label.setText(sampleText);

            // Read back by itemClickListener to find which font was tapped.
            viewHolder.itemView.setTag(position);

            // Only the selected row gets the highlight; every other row is reset to transparent,
            // because recycled views may still carry an old highlight.
            int bgResId = (position != selectedPosition)
                    ? android.R.color.transparent
                    : R.drawable.stckr_edit_panel_bg_grid_item_selected;

            label.setBackgroundResource(bgResId);

            Utils.onViewBound();
        }

        /**
         * Runs for taps on any row and works on the adapter reached through picker.fontAdapter. It
         * returns early while that field is still unset.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.shouldIgnoreClick(view) || picker.fontAdapter == null)
                {
                    return;
                }

                // The old index must be read before selectFont changes it, or the previous row
                // would keep its highlight.
                int oldSelectedFontPosition = selectedPosition;
                int position = (int) view.getTag();

                final String f = fonts[position];

                picker.fontAdapter.selectFont(f);

                // Only the two affected rows are rebound, instead of refreshing the whole list.
                picker.fontAdapter.notifyItemChanged(oldSelectedFontPosition);
                picker.fontAdapter.notifyItemChanged(position);

                if (picker.fontListener != null) {
                    picker.fontListener.onFontChanged(f);
                }

                AnalyticsHelper.logClickTextFont(view.getContext(), f);
            }
        };

        /**
         * Each holder attaches the adapter's click listener, unlike the color and style pickers,
         * which use a listener on the picker.
         */
        static class ViewHolder extends RecyclerView.ViewHolder
        {
            final ListFontPicker.FontListAdapter adapter;
            public TextView label;

            public ViewHolder(final ListFontPicker.FontListAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                this.label = view.findViewById(android.R.id.text1);
                view.setOnClickListener(adapter.itemClickListener);
            }
        }
    }

    /**
     * Receives the selected font id string as stored in the resource array.
     */
    public interface OnFontChangedListener {
        public void onFontChanged(String font);
    }
}
