/*
 * Supplies the rows of a postprocessing tab strip from a fixed array given at construction.
 * onCreateViewHolder inflates a row whose holder sends taps to the shared listener.
 * onBindViewHolder fills the row's title and pro marker from the tab at that position. The face
 * filter flags given at construction decide which new-item counters are added to the count shown
 * after the title. Ids come from each tab's legacy id, and the adapter declares them stable.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import android.widget.TextView;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.controls.statedview.StatedTextView;

 public class PostprocessingTabGroup extends GroupAdapter {
     public static final String TAG = Utils.getTag(PostprocessingTabGroup.class);

     private final PostprocessingTab[] tabs;
     private final Context context;
     private final LayoutInflater inflater;
     private final OnItemClickListener listener;
     /**
      * Bit mask read during binding: bit value 2 adds the V3 faces counter and bit value 1 adds
      * the V4 faces counter.
      */
     private final int faceFilterFlags;

     public PostprocessingTabGroup(@NonNull Context context, @NonNull PostprocessingTab[] tabs, OnItemClickListener listener,int faceFilterFlags) {
         this.context = context;
         this.tabs = tabs;
         this.listener = listener;
         this.inflater = LayoutInflater.from(context);
         this.faceFilterFlags = faceFilterFlags;
         // RecyclerView refuses this change once observers are registered, so it is set here,
         // before the adapter can be attached.
         setHasStableIds(true);
     }

     @Override
     public final String getGroupTag() {
         return TAG;
     }

     @Override
     public int getItemCount() {
         return tabs.length;
     }

     @Override
     public final char getItemSection(int position) {
         // All tabs share one section, char 0.
         return 0;
     }

     @Override
     public final boolean isItemValid(int position) {
         return 0 <= position && position < getItemCount();
     }

     @Nullable
     public final PostprocessingTab getTab(int position) {
         return isItemValid(position) ? tabs[position] : null;
     }

     @Override
     public final Object getItem(int position) {
         return getTab(position);
     }

     @Override
     public long getItemId(int position) {
         PostprocessingTab tab = getTab(position);
         // The legacy id's string hash, widened to long, is the row id; a missing tab or an empty
         // legacy id gives -1.
         return tab == null || Utils.isEmpty(tab.legacyId) ? -1 : tab.legacyId.hashCode();
     }

     @Override
     public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = inflater.inflate(R.layout.postprocessing_tab_item, parent, false);
         return new PostprocessingTabGroup.ItemHolder(this, view, listener);
     }

     @Override
     public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         final PostprocessingTabGroup.ItemHolder iholder = (PostprocessingTabGroup.ItemHolder) holder;
         if (isItemValid(position)) {
             PostprocessingTab item = getTab(position);

             CharSequence title = null;

             String prev = null;
             if (item != null && item.title != null) {
                 prev = item.title.getLocalized(context);
                 title = prev;
             }
             // Example: no-faces 3, V3 2 and V4 4 give 9 with flags 3, 5 with flags 2 and 3 with
             // flags 0.
             int count = item.newNoFacesCount;
             if((faceFilterFlags & 2) != 0)
             {
                 count += item.newV3FacesCount;
             }
             if((faceFilterFlags & 1) != 0)
             {
                 count += item.newV4FacesCount;
             }
             // The suffix is added only when there is a title and a positive count, so a tab with
             // nothing new shows the plain localized title. Otherwise fromHtml turns the markup
             // into a styled span such as "title +9".
             if (!Utils.isEmpty(title)
                     && count > 0
             ) {
                 title = CompatibilityHelper.fromHtml(prev + "&nbsp<font color='#71b511'>+" + count + "</font>");
             }

             iholder.titleView.setText(title);

             // The marker shows only for pro-only tabs, and only when Utils.shouldShowPro allows
             // it. INVISIBLE rather than GONE keeps the row's layout the same either way.
             boolean isPro = (item != null && item.proOnly && Utils.shouldShowPro(context));

             iholder.subtitleView.setVisibility(isPro ? View.VISIBLE : View.INVISIBLE);

             updateSelection(iholder, position);
         }
     }

    /**
     * setChecked shows the row's selection as the checked state of its title view.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder
            implements GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedTextView titleView;
        public final TextView subtitleView;
        final PostprocessingTabGroup adapter;

        public ItemHolder(PostprocessingTabGroup adapter, View itemView, final OnItemClickListener listener) {
            super(itemView);
            this.adapter = adapter;
            // The row layout must hold a StatedTextView with id text1 and a TextView with id
            // text2, or these casts fail.
            titleView = (StatedTextView) itemView.findViewById(android.R.id.text1);
            subtitleView = (TextView) itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(new PostprocessingTabGroup$ItemHolder$1(this, adapter, listener));
        }

        @Override
        public final void setChecked(boolean checked) {
            titleView.setChecked(checked);
        }
    }
}
