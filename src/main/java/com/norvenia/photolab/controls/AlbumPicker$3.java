package com.norvenia.photolab.controls;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.loaders.AlbumCursorLoader;

/**
 * Turns a tap on an album row into a callback choice, then closes the popup.
 */
class AlbumPicker$3 implements OnItemClickListener {
    final AlbumPicker picker;

    AlbumPicker$3(AlbumPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View target) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the row is gone or not yet laid out, so the tap is dropped.
        if (position == RecyclerView.NO_POSITION)
            return;
        Cursor cursor = picker.adapter.getCursorAt(position);

        // A cursor that was swapped out or closed by the loader can't be read, so the tap is
        // ignored and the popup stays open.
        if (cursor == null || cursor.isClosed())
            return;

        // When isGooglePhotosRow returns true, the tap counts as all albums. Otherwise column 1 holds
        // the bucket and column 2 the count.
        final boolean replaced = AlbumCursorLoader.isGooglePhotosRow(cursor);

        if (replaced) {
            picker.callback.onAllAlbumsSelected();
        } else {
            String bucket = cursor.getString(1);
            int count = cursor.getInt(2);

            // The "MAGIC_ALL_NAME" bucket stands for all photos and is passed as null.
            picker.callback.onAlbumSelected("MAGIC_ALL_NAME".equals(bucket) ? null : bucket, count);
        }

        picker.popupWindow.dismiss();
    }
}
