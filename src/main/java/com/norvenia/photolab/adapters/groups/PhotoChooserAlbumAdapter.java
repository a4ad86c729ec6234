/*
 * Shows device albums as RecyclerView rows built from a cursor. onCreateViewHolder inflates a row
 * and wires its click to the listener given at construction. bindCursorViewHolder then reads the
 * current cursor row and sets the title through AlbumPicker.getAlbumName. It picks the thumbnail
 * source by whether AlbumCursorLoader flags the row as a Google Photos row. Thumbnails load
 * through Glide with the disk cache off, and every row reports section 0.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.AlbumPicker;
import com.norvenia.photolab.loaders.AlbumCursorLoader;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

public class PhotoChooserAlbumAdapter extends CursorRecyclerViewAdapter {

    public static final String TAG = Utils.getTag(PhotoChooserAlbumAdapter.class);

    /**
     * Finds the icon and the two text views by the platform ids android.R.id.icon, text1 and
     * text2, so the row layout must define those ids. A click reports this holder and the clicked
     * view to the listener.
     */
    public static class AlbumHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;
        public final TextView title;
        public final TextView subtitle;

        public AlbumHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            thumbnail = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(AlbumHolder.this, v);
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final Context context;
    private final RequestManager glide;
    private final OnItemClickListener itemClickListener;

    public PhotoChooserAlbumAdapter(Context context, OnItemClickListener itemClickListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        glide = Glide.with(context);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = inflater.inflate(R.layout.photo_chooser_album_item, parent, false);
        return new AlbumHolder(convertView, itemClickListener);
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final void bindCursorViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        AlbumHolder albumHolder = (AlbumHolder) holder;
        // Cancels any request still bound to this recycled ImageView, so an older album's
        // thumbnail cannot arrive after the new one.
        glide.clear(albumHolder.thumbnail);

        // Both kinds of row read their title source from column 1 and pass it to
        // AlbumPicker.getAlbumName.
        albumHolder.title.setText(
                AlbumPicker.getAlbumName(context, cursor.getString(1))
        );
        Uri thumbUri;
        // Google Photos rows carry a ready thumbnail URI string in column 0 and hide the subtitle.
        // Other rows show column 2 as subtitle and build a MediaStore content URI from the image
        // id in column 3; for example, id 42 gives EXTERNAL_CONTENT_URI with "42" appended as the
        // last segment.
        if (AlbumCursorLoader.isGooglePhotosRow(cursor)) {
            albumHolder.subtitle.setVisibility(View.GONE);
            thumbUri = Utils.parseUri(cursor.getString(0));
        } else {
            albumHolder.subtitle.setVisibility(View.VISIBLE);
            albumHolder.subtitle.setText(cursor.getString(2));
            int id = cursor.getInt(3);
            thumbUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        }

        // An empty URI blanks the image instead of starting a Glide load.
        if (Utils.isEmptyUri(thumbUri)) {
            albumHolder.thumbnail.setImageBitmap(null);
        } else {
            glide.load(thumbUri)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.stckr_ic_image_corrupted)
                    .centerCrop()
                    .listener(new GlideUtils.AndroidResRequestListener())
                    .into(albumHolder.thumbnail);
        }
    }
}
