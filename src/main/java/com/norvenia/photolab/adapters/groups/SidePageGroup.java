/*
 * Supplies one fixed "home" row to a list adapter made of groups. The constructor reads once
 * whether tablet layouts apply. Each created holder inflates the side page row and sets a
 * sans-serif title unless on a tablet layout. It also wires the row's click to the listener field
 * here. Binding fills in the home title and a tinted icon. Item lookups give no model object, and
 * section and validity queries return constant answers.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import android.graphics.Typeface;
import android.widget.TextView;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.controls.statedview.StatedView;

public class SidePageGroup extends GroupAdapter {
    private static final String TAG = Utils.getTag(SidePageGroup.class);
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Package-visible so the click handler can reach it through the holder; stays null until
     * setOnItemClickListener is called.
     */
    OnItemClickListener itemClickListener;
    /**
     * Read from resources once at construction; holders use it to choose the title typeface.
     */
    final boolean tabletLayout;
    private final int itemCount;

    public SidePageGroup(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        tabletLayout = resources.getBoolean(R.bool.tablet_layouts);
        // Fixed at one row, the home entry, so position is never consulted when binding.
        itemCount = 1;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public final char getItemSection(int position) {
        // Returns char value 0 for every position, so this group reports no section letter.
        return 0;
    }

    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = inflater.inflate(R.layout.side_item_page, parent, false);
        return new SidePageGroup.PageViewHolder(this, layout);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SidePageGroup.PageViewHolder h = (SidePageGroup.PageViewHolder) holder;

        h.title.setText(R.string.page_home);

        Drawable icon = CompatibilityHelper.getTintedDrawable(context, R.drawable.ic_side_home, R.color.side_page_icon_selector);
        // setCompoundDrawables does not size the drawable, so bounds are set to its intrinsic size
        // first; without them the icon would not be drawn.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        h.title.setCompoundDrawables(icon, null, null, null);
    }

    @Override
    public final Object getItem(int position) {
        // No model object backs the home row, so every position maps to null.
        return null;
    }

    public final static class PageViewHolder extends RecyclerView.ViewHolder implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedView statedView;
        final SidePageGroup group;
        public TextView title;

        public PageViewHolder(SidePageGroup group, View itemView) {
            super(itemView);
            this.group = group;
            statedView = itemView.findViewById(R.id.stated_view);
            title = itemView.findViewById(android.R.id.text1);
            // On tablet layouts the title keeps whatever typeface the inflated layout gives it.
            if (!group.tabletLayout) {
                title.setTypeface(Typeface.SANS_SERIF);
            }

            // Each holder gets its own click handler bound to itself and this group.
            itemView.setOnClickListener(new SidePageGroup$PageViewHolder$1(this, group));
        }

        @Override
        public final void setChecked(boolean isChecked) {
            // Called through the CheckedItemHolder interface; the checked state is handed to the
            // stated view.
            statedView.setChecked(isChecked);
        }
    }
}
