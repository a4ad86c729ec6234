/*
 * Shows a horizontal strip of color swatches and reports the swatch the user taps. The constructor
 * stores the starting color and picks one of two resource color arrays based on editingPlate. It
 * then builds the adapter and scrolls to the swatch that matches. Each bound item carries its
 * color as a view tag. The picker's shared click listener reads that tag, updates both the
 * picker's color and the adapter's selectedColor, rebinds every item so the selection frame moves,
 * and passes the result to the listener.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;
import com.norvenia.stickers.utils.Utils;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

public class ListColorPicker extends FrameLayout {
public static final String TAG = ListColorPicker.class.getName();

    ListColorPicker.OnColorChangedListener colorListener;
    RecyclerView recyclerView;

    int color;
    /**
     * Mask applied to every reported color; its top byte comes from the starting color's alpha.
     */
    int rgbColor;

    public ListColorPicker(Context context, int color, boolean editingPlate) {
        super(context);

        // For a starting color 0x80123456, rgbColor becomes 0x80FFFFFF and color becomes
        // 0xFF123456. A later tap on 0xFFABCDEF reports 0xFFABCDEF & 0x80FFFFFF = 0x80ABCDEF,
        // which keeps the original alpha.
        this.rgbColor = 0xFFFFFF | color;
        setColor(0xFF000000 | color);

        inflate(getContext(), R.layout.stckr_color_picker, this);
        final Context ctx = getContext();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        // The adapter gets the forced-opaque color, so selection matching only succeeds against
        // array entries that are fully opaque.
        ListColorPicker.ColorListAdapter fontAdapter = new ListColorPicker.ColorListAdapter(this, ctx, this.color, editingPlate);
        recyclerView = findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(fontAdapter);

        // If no entry matches, getSelectedPosition returns 0 and the strip starts at the first
        // swatch.
        recyclerView.scrollToPosition(fontAdapter.getSelectedPosition());
    }

    /**
     * This field initializer runs after super() and before the constructor body, so the listener
     * already exists when view holders later read it through adapter.picker.
     */
    View.OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Utils.shouldIgnoreClick(view)
                    || recyclerView == null
                    || recyclerView.getAdapter() == null
                    ) {
                return;
            }

            // The tag is the Integer that onBindViewHolder stored, unboxed back to the color.
            int selectedColor = (int)view.getTag();

            setColor(selectedColor);
            ((ListColorPicker.ColorListAdapter)recyclerView.getAdapter()).selectedColor = selectedColor;
            // Every item is rebound because both the old and the new selection frame must change.
            recyclerView.getAdapter().notifyDataSetChanged();

            if (colorListener != null) {
                colorListener.onColorChanged(color & rgbColor);
            }
        }
    };

    final void setColor(int c) {
        color = c;
    }

    public void setOnColorChangeListener(ListColorPicker.OnColorChangedListener listener) {
        colorListener = listener;
    }

    static class ColorListAdapter extends RecyclerView.Adapter {
        public final String TAG = ListColorPicker.ColorListAdapter.class.getName();

        private final int[] colors;

        final ListColorPicker picker;
        protected final LayoutInflater inflater;
        int selectedColor;

        /**
         * Draws the first nine palette colors as a 3x3 grid scaled to the drawable's bounds. Cell
         * i sits at column i % 3 and row i / 3, so i = 5 is the third column of the middle row.
         */
        ShapeDrawable swatchDrawable = new ShapeDrawable(new Shape() {
            final int columns = 3;
            @Override
            public void draw(Canvas canvas, Paint paint) {
                float width = getWidth() / 3.f;
                float height = getHeight() / 3.f;
                for (int i = 0; i < columns * columns; i++) {
                    paint.setColor(TextStickerDrawable.paletteColors[i]);
                    canvas.drawRect((i % 3) * width, (i / 3) * height,
                            ( (i % 3) + 1) * width, ( (i / 3) + 1) * height,
                            paint);
                }
            }
        });

        public ColorListAdapter(ListColorPicker picker, Context context, int sceltColor, boolean editingPlate) {
           this.picker = picker;
           this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

           // Only the editing-plate array can hold the palette marker entry described in
           // onBindViewHolder.
           this.colors = editingPlate
                   ? context.getResources().getIntArray(R.array.stckr_color_collection)
                   : context.getResources().getIntArray(R.array.stckr_color_no_palette_collection);

           this.selectedColor = sceltColor;

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.FILL);

            // Bounds and intrinsic size are both 100px, so the ImageView has a size to scale from.
            swatchDrawable.setBounds(0, 0, 100, 100);
            swatchDrawable.setIntrinsicWidth(100);
            swatchDrawable.setIntrinsicHeight(100);

            // Copies the fill style into the drawable's own paint; the shape then sets the color
            // for each cell as it draws.
            swatchDrawable.getPaint().set(paint);
        }

        /**
         * Returns the first index whose value equals selectedColor exactly, including alpha, and
         * returns 0 when none does.
         */
        public final int getSelectedPosition() {
            for (int i = 0; i < colors.length; i++) {
                if (colors[i] == selectedColor) {
                    return i;
                }
            }

            return 0;
        }

        @Override
        public int getItemCount() {
            return colors.length;
        }

        @Override
        public long getItemId(int position) {
            // The color itself serves as the id. Negative ints sign-extend to negative longs, and
            // onBindViewHolder casts back to int to recover the original value.
            return colors[position];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View v = inflater.inflate(R.layout.stckr_popup_color_list_item, parent, false);
            return new ListColorPicker.ColorListAdapter.ViewHolder(this, v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ListColorPicker.ColorListAdapter.ViewHolder viewHolder = (ListColorPicker.ColorListAdapter.ViewHolder) holder;

            final int color = (int)getItemId(position);

            // The marker color 0x012345 stands for the multi-color palette item
            viewHolder.iconView.setImageDrawable((color & 0xFFFFFF) == 0x012345
                    ? swatchDrawable
                    : new ColorDrawable(color & 0xDDFFFFFF)
            );

            final View itemView = viewHolder.itemView;
            // Compares the full unmasked value, alpha included, with the adapter's selectedColor.
            final boolean selected = (color == selectedColor);
            // The selection frame is set as a foreground, which only applies when the item root is
            // a FrameLayout.
            if (itemView != null && itemView instanceof FrameLayout) {
                final Resources resources = itemView.getResources();
                Drawable foreground = selected
                        ? resources.getDrawable(R.drawable.stckr_edit_panel_bg_grid_item_selected)
                        : resources.getDrawable(R.drawable.stckr_grid_selector);
                ((FrameLayout)itemView).setForeground(foreground);
            }

            viewHolder.itemView.setTag(color);

            Utils.onViewBound();
        }

        /**
         * Every holder attaches the picker's shared click listener, so a tap is resolved only
         * through the item's tag.
         */
        static class ViewHolder extends RecyclerView.ViewHolder
        {
            final ListColorPicker.ColorListAdapter adapter;
            public ImageView iconView;

            public ViewHolder(final ListColorPicker.ColorListAdapter adapter, View view) {
                super(view);
                this.adapter = adapter;
                this.iconView = view.findViewById(android.R.id.icon);
                view.setOnClickListener(adapter.picker.itemClickListener);
            }
        }
    }

    /**
     * Receives the tapped color masked by rgbColor.
     */
    public interface OnColorChangedListener {
        public void onColorChanged(int color);
    }
}
