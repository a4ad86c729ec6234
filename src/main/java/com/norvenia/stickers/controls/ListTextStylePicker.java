/*
 * Shows a horizontal strip of text-style previews and reports the style the user taps. The
 * constructor loads 41 styles by id into an array that it shares with the adapter. It then finds
 * the current style's index and scrolls to it. Each bound item stores its position as a tag. The
 * picker's click listener checks that index, records the style id as the default through
 * TextStyle, marks it selected in the adapter, rebinds every row, notifies the listener and logs
 * the id.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.Utils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.norvenia.stickers.view.TextStylePreView;

public class ListTextStylePicker extends FrameLayout{
    public static final String TAG = ListTextStylePicker.class.getName();

    ListTextStylePicker.OnStyleChangedListener styleListener;
    ListTextStylePicker.StyleListAdapter styleAdapter;

    /**
     * The adapter receives this same array, so picker and adapter always index the same styles.
     */
    final TextStyle[] styles;

    public ListTextStylePicker(Context context, TextStyle currentStyle) {
        super(context);
        inflate(getContext(), R.layout.stckr_font_picker, this);

        final Context ctx = getContext();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Style ids start at 1
        styles = new TextStyle[41];
        for (int i = 0; i < styles.length; i++) {
            // Index i holds style id i + 1, so index 0 is id 1 and index 40 is id 41.
            styles[i] = TextStyle.getTextStyleById(i + 1);
        }

        // Returns the first index whose style equals currentStyle, or 0 when none does.
        int position = findStylePosition(currentStyle);

        styleAdapter = new ListTextStylePicker.StyleListAdapter(this, ctx, styles, position);
        recyclerView.setAdapter(styleAdapter);
        recyclerView.scrollToPosition(position);
    }

    private int findStylePosition(TextStyle needle) {
        for (int i = 0; i < styles.length; i++) {
            final TextStyle style = styles[i];
            if (style.equals(needle)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * This field initializer runs after super() and before the constructor body, so holders
     * created later can read it through adapter.picker.
     */
    View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Utils.shouldIgnoreClick(view)
                    ||  styleAdapter == null
                    ) {
                return;
            }

            final int position = (int) view.getTag();

            // Drops a tag outside the array range before it is used as an index.
            if (position < 0 || styles.length <= position)
            {
                return;
            }

            TextStyle selectedTextStyle = styles[position];
            int selectedTextStyleId = TextStyle.getId(selectedTextStyle);

            // The tapped style's id is saved as the default before the selection and listener are
            // updated.
            TextStyle.setDefaultTextStyle(selectedTextStyleId);
            styleAdapter.selectedPosition = position;
            // All rows are rebound because the old selection's index is not kept here.
            styleAdapter.notifyDataSetChanged();

            if (styleListener != null) {
                styleListener.onStyleChanged(selectedTextStyle);
            }

            AnalyticsHelper.logClickTextStyle(view.getContext(), selectedTextStyleId);
        }
    };

    public void setOnStyleChangedListener(ListTextStylePicker.OnStyleChangedListener listener) {
        this.styleListener = listener;
    }

    static class StyleListAdapter extends RecyclerView.Adapter {
        public final String TAG = ListTextStylePicker.StyleListAdapter.class.getName();

        private final TextStyle[] styles;
        final ListTextStylePicker picker;

        protected final LayoutInflater inflater;
        private final Context context;

        public final String sampleText = "Abc";
        /**
         * Written directly by the picker's click listener and compared against each row during
         * binding.
         */
        int selectedPosition;

        public StyleListAdapter(ListTextStylePicker picker, Context context, TextStyle[] data, int selectedPosition) {
            this.picker = picker;
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.styles=data;
            this.selectedPosition = selectedPosition;
        }

        @Override
        public int getItemCount() {
            return styles.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.stckr_popup_text_style_list_item, parent, false);
            return new ListTextStylePicker.StyleListAdapter.ViewHolder(this, v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final ListTextStylePicker.StyleListAdapter.ViewHolder viewHolder = (ListTextStylePicker.StyleListAdapter.ViewHolder) holder;

            TextStyle ts = (TextStyle) styles[position];

            TextStylePreView preview = viewHolder.preview;
            preview.setTextStyle(ts);
            preview.setText(sampleText);

            viewHolder.itemView.setTag(position);

            // Recycled views may carry the highlight, so every non-selected row is explicitly
            // reset to transparent.
            int bgResId = (position != selectedPosition)
                    ? android.R.color.transparent
                    : R.drawable.stckr_edit_panel_bg_grid_item_selected;

            preview.setBackgroundResource(bgResId);

            // Runs after the style, text and background are set on the preview.
            TextStyle.adoptFontToPreview(preview, ts);

            Utils.onViewBound();
        }

        static class ViewHolder extends RecyclerView.ViewHolder
        {
            final ListTextStylePicker.StyleListAdapter adapter;
            public TextStylePreView preview;

            public ViewHolder(final ListTextStylePicker.StyleListAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                this.preview = view.findViewById(android.R.id.text1);
                // Attaches the picker's listener, which owns the styles array and the style
                // listener.
                view.setOnClickListener(adapter.picker.itemClickListener);
            }
        }
    }

    /**
     * Receives the tapped TextStyle object from the shared styles array.
     */
    public interface OnStyleChangedListener {
        public void onStyleChanged(TextStyle style);
    }
}
