package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.view.TextStylePreView;

/**
 * Binds the picker's styles; both the row tag and the item id are the position.
 */
class ListTextStylePicker$StyleListAdapter extends RecyclerView.Adapter {
    public final String TAG = ListTextStylePicker$StyleListAdapter.class.getName();

    private final TextStyle[] styles;
    final ListTextStylePicker picker;

    protected final LayoutInflater inflater;
    private final Context context;

    public final String sampleText = "Abc";
    int selectedPosition;

    public ListTextStylePicker$StyleListAdapter(ListTextStylePicker picker, Context context, TextStyle[] data, int selectedPosition) {
        this.picker = picker;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps the picker's array by reference, so a tag position points to the same style in the
        // click handler.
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
        return new ListTextStylePicker$StyleListAdapter$ViewHolder(this, v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ListTextStylePicker$StyleListAdapter$ViewHolder viewHolder = (ListTextStylePicker$StyleListAdapter$ViewHolder) holder;

        TextStyle ts = (TextStyle) styles[position];

        TextStylePreView preview = viewHolder.preview;
        preview.setTextStyle(ts);
        preview.setText(sampleText);

        viewHolder.itemView.setTag(position);

        int bgResId = (position != selectedPosition)
                ? android.R.color.transparent
                : R.drawable.stckr_edit_panel_bg_grid_item_selected;

        // Only the preview gets the selection background, not the item root.
        preview.setBackgroundResource(bgResId);

        // Applied last, after the style, text and background are set.
        TextStyle.adoptFontToPreview(preview, ts);

        Utils.onViewBound();
    }
}
