/*
 * Binds a cursor of recent photos to grid cells, loads each cell's image with Glide and supports
 * multi-selection through a MultiChoiceController. The load listener adds keys to loadedUris as
 * images finish and removes them on release, and isItemValid reads that set. swapCursor empties
 * the set before handing over a new cursor, because old keys no longer match the rows. The
 * RecyclerView is kept only between attach and detach; it is used to wire multi-choice listeners
 * and to clear the selection.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.db.ColumnIndex;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.norvenia.photolab.controls.statedview.StatedView;

 public class RecentCursorAdapter extends CursorRecyclerViewAdapter {
     private static final String TAG = Utils.getTag(RecentCursorAdapter.class);

     /**
      * Bundle key under which the checked positions are saved; the constructor reads them back
      * from it.
      */
     public static final String MULTI_CHOICE_LIST_KEY = TAG.toLowerCase(Locale.US) + "_multi_choice_list";

     private final RequestManager glideManager;
     private final LayoutInflater inflater;
     final Context context;
     private final Drawable errorPlaceholder;
     private final OnItemClickListener itemClickListener;
     public MultiChoiceController<RecentCursorAdapter.RecentHolder> multiChoiceController;
     /**
      * Holds the id column strings of rows whose images have finished loading.
      */
     public final HashSet<String> loadedUris = new HashSet<>();
     private final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener = new RecentCursorAdapter$1(this);

     public RecentCursorAdapter(
             Context context,
             Bundle sis,
             OnItemClickListener itemClickListener,
             MultiChoiceController.OnMultiChoiceListener onMultiChoiceListener
     ) {
         this.context = context;
         inflater = LayoutInflater.from(context);
         errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
         this.itemClickListener = itemClickListener;

         ArrayList<Integer> checked = null;
         if (sis != null) {
             checked = sis.getIntegerArrayList(RecentCursorAdapter.MULTI_CHOICE_LIST_KEY);
         }
         // An empty saved list counts as no saved selection, so the controller starts with null.
         if (checked != null && checked.size() <= 0) {
             checked = null;
         }
         this.multiChoiceController = new MultiChoiceController<>(this, onMultiChoiceListener, checked);

         glideManager = Glide.with(context);
     }

     @Override
     public final String getGroupTag() {
         return TAG;
     }

     private RecyclerView recyclerView;

     @Override
     public void onAttachedToRecyclerView(RecyclerView recyclerView) {
         super.onAttachedToRecyclerView(recyclerView);
         this.recyclerView = recyclerView;
     }

     @Override
     public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
         super.onDetachedFromRecyclerView(recyclerView);
         this.recyclerView = null;
     }

     @Override
     public char getItemSection(int position) {
         // This adapter has no sections; asking for one throws.
         throw new UnsupportedOperationException();
     }

     @Override
     public final void setOnItemClickListener(OnItemClickListener listener) {
         // Taps go to the listener passed to the constructor, so setting one later throws instead.
         throw new UnsupportedOperationException();
     }

     @Override
     public long getItemId(int position) {
         if (position >= 0 && cursor != null && cursor.moveToPosition(position)) {
             ColumnIndex.RecentPublic rp = ColumnIndex.RecentPublic.getInstance(cursor);
             String uri = cursor.getString(rp.id);
             // Example: a row whose id column is empty gets -1, and any other row gets
             // Utils.hashLong of its id string. No cursor, a negative position or a row the cursor
             // cannot reach also gives -1.
             return Utils.isEmpty(uri) ? -1 : Utils.hashLong(uri);
         }
         return -1;
     }

     @Override
     public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         return createRecentHolder(parent, viewType);
     }

     public RecentCursorAdapter.RecentHolder createRecentHolder(ViewGroup parent, int viewType) {
         View view = inflater.inflate(R.layout.new_photo_chooser_recent_item, parent, false);
         RecentCursorAdapter.RecentHolder holder = new RecentCursorAdapter.RecentHolder(view, itemClickListener);
         // Multi-choice listeners are wired only while a RecyclerView is attached; a holder
         // created before that gets none.
         if (recyclerView != null) {
             multiChoiceController.attachListeners(recyclerView, holder, false);
         }
         return holder;
     }

     @Override
     public void bindCursorViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
         bindRecentHolder((RecentCursorAdapter.RecentHolder) holder, position, cursor);
     }

     public void bindRecentHolder(RecentCursorAdapter.RecentHolder holder, int position, Cursor cursor) {
         // Cancels any load still bound to this recycled view, so an earlier row's image cannot
         // land in this cell.
         glideManager.clear(holder.imageView);
         // A recycled cell may still be hidden or pressed from earlier use, so both states are
         // reset.
         if (holder.itemView.getVisibility() != View.VISIBLE) {
             holder.itemView.setVisibility(View.VISIBLE);
         }
         if (holder.itemView.isPressed()) {
             holder.itemView.setPressed(false);
         }

         ColumnIndex.RecentPublic rp = ColumnIndex.RecentPublic.getInstance(cursor);
         Uri origUri = Utils.toUri(cursor.getString(rp.file));
         Uri cropUri = Utils.toUri(cursor.getString(rp.uri));
         // The id column is the image key. isItemValid looks up the same column string in
         // loadedUris.
         Uri id = Uri.parse(cursor.getString(rp.id));

         GlideUtils.loadImage(glideManager, origUri, id, cropUri, holder.imageView, errorPlaceholder, imageLoadListener, id, null);

         // Marks the cell as checked or unchecked according to the controller's selection for this
         // position.
         multiChoiceController.updateChecked(holder, position);
     }

     @Override
     public final boolean isItemValid(int position) {
         // Valid only for an in-range row whose image key is not yet in loadedUris.
         if (super.isItemValid(position)) {
             Cursor cursor = getCursorAt(position);
             if (cursor != null) {
                 ColumnIndex.RecentPublic column = ColumnIndex.RecentPublic.getInstance(cursor);
                 String key = cursor.getString(column.id);
                 return !loadedUris.contains(key);
             }
         }
         return false;
     }

     @Override
     public final Cursor swapCursor(Cursor cur, boolean notify) {
         // List of currently loaded images;
         loadedUris.clear();

         return super.swapCursor(cur, notify);
     }

     public final void updateMultiChoice() {
         // Clears the selection through the controller, passing the attached RecyclerView, which
         // is null while detached.
         multiChoiceController.clearSelection(recyclerView);
     }

    /**
     * The root view is the tap target and also the StatedView that shows the checked state. The
     * layout root must be a StatedView, or the cast in the constructor throws.
     */
    public static class RecentHolder extends MultiChoiceController.MultiChoiceViewHolder {
        public ImageView imageView;
        private final OnItemClickListener itemClickListener;

        public RecentHolder(@NonNull View itemView, @Nullable OnItemClickListener itemClickListener) {
            super(itemView, itemView, (StatedView) itemView);
            imageView = itemView.findViewById(android.R.id.icon);
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View v) {
            // A tap does nothing when no listener was given.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, v);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false leaves the long click unconsumed.
            return false;
        }
    }
}
