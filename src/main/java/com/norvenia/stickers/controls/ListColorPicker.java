package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;

/**
 * Horizontal list of color swatches. It reports the tapped color with the alpha the picker was
 * created with.
 */
public class ListColorPicker extends FrameLayout {
public static final String TAG = ListColorPicker.class.getName();

    ListColorPicker$OnColorChangedListener colorListener;
    RecyclerView recyclerView;

    int color;
    int rgbColor;

    public ListColorPicker(Context context, int color, boolean editingPlate) {
        super(context);

        // Keeps the caller's alpha byte and sets all RGB bits, so color & rgbColor takes RGB from
        // the choice and alpha from here. Starting at 0x80FF0000 and tapping 0xFF00FF00 reports
        // 0x8000FF00.
        this.rgbColor = 0xFFFFFF | color;
        // Forced opaque before it becomes the adapter's selected color, so only a list entry equal
        // to this opaque value is highlighted.
        setColor(0xFF000000 | color);

        inflate(getContext(), R.layout.stckr_color_picker, this);
        final Context ctx = getContext();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        ListColorPicker$ColorListAdapter fontAdapter = new ListColorPicker$ColorListAdapter(this, ctx, this.color, editingPlate);
        recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(fontAdapter);

        recyclerView.scrollToPosition(fontAdapter.getSelectedPosition());
    }

    View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Utils.shouldIgnoreClick(view)
                    || recyclerView == null
                    || recyclerView.getAdapter() == null
                    ) {
                return;
            }

            // The tag holds the full color int set in onBindViewHolder.
            int selectedColor = (int)view.getTag();

            setColor(selectedColor);
            ((ListColorPicker$ColorListAdapter)recyclerView.getAdapter()).selectedColor = selectedColor;
            // Rebinds every row so the selection frame moves off the old swatch.
            recyclerView.getAdapter().notifyDataSetChanged();

            if (colorListener != null) {
                colorListener.onColorChanged(color & rgbColor);
            }
        }
    };

    final void setColor(int c) {
        color = c;
    }

    public void setOnColorChangeListener(ListColorPicker$OnColorChangedListener listener) {
        colorListener = listener;
    }
}
