package com.norvenia.stickers.controls;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.R;

/**
 * Horizontal list of font samples that reports the chosen font id.
 */
public class ListFontPicker extends FrameLayout {

    public static final String TAG = ListFontPicker.class.getName();

    ListFontPicker$OnFontChangedListener fontListener;


    /**
     * Kept on the picker so the adapter's click handler can reach it; that handler returns early
     * while it is null.
     */
    ListFontPicker$FontListAdapter fontAdapter;


    public ListFontPicker(Context context, String editingTextFont) {
        super(context);
        inflate(getContext(), R.layout.stckr_font_picker, this);

        final Context ctx = getContext();

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false);
        fontAdapter = new ListFontPicker$FontListAdapter(this, ctx, editingTextFont);
        RecyclerView recyclerView = (RecyclerView) findViewById(android.R.id.list);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(fontAdapter);

        // Scrolls to the current font, or to the first one when the id is not in the list.
        recyclerView.scrollToPosition(fontAdapter.selectedPosition);
    }

    public void setOnFontChangeListener(ListFontPicker$OnFontChangedListener listener) {
        fontListener = listener;
    }
}
