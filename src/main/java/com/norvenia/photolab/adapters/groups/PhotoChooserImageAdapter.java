/*
 * Lists images from a cursor as grid cells, with column 0 a MediaStore image id and column 1 a
 * file path. bindCursorViewHolder loads each thumbnail through the content URI made from the id.
 * It keeps failedUris up to date from Glide's callbacks, keyed by the path. isItemValid then
 * rejects any row whose path is in that set. getUriAt hands callers a file Uri built from the path
 * rather than the content URI.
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.io.File;
import java.util.HashSet;

public class PhotoChooserImageAdapter extends CursorRecyclerViewAdapter {

    public final static String TAG = Utils.getTag(PhotoChooserImageAdapter.class);

    /**
     * Needs android.R.id.icon in the inflated layout; clicks forward this holder and the clicked
     * view to the listener.
     */
    public static class ImageHolder extends RecyclerView.ViewHolder {
        public final ImageView thumbnail;

        public ImageHolder(View itemView, final OnItemClickListener listener) {
            super(itemView);
            thumbnail = itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(ImageHolder.this, v);
                }
            });
        }
    }

    private final LayoutInflater inflater;
    private final RequestManager glide;
    private final OnItemClickListener itemClickListener;
    /**
     * One instance per adapter, built from spanCount and consulted on every bind.
     */
    private final GlideUtils.PriorityRandomizer priorityRandomizer;

    public PhotoChooserImageAdapter(Context context, int spanCount, OnItemClickListener itemClickListener) {
        priorityRandomizer = new GlideUtils.PriorityRandomizer(spanCount);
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
        final View convertView = inflater.inflate(R.layout.photo_chooser_image_item, parent, false);
        return new ImageHolder(convertView, itemClickListener);
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final void bindCursorViewHolder(RecyclerView.ViewHolder holder, int position, Cursor cursor) {
        ImageHolder imageHolder = (ImageHolder) holder;
        // Clearing first stops a pending request for the holder's previous row from finishing into
        // this view.
        glide.clear(imageHolder.thumbnail);
        // Column 0 is read as a long and appended as the last path segment; for example, id 1234
        // yields EXTERNAL_CONTENT_URI followed by "/1234".
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                Long.toString(cursor.getLong(0)));

        final String mPath = cursor.getString(1);

        // Without a path the cell is blanked and no listener is attached, so this bind leaves
        // failedUris untouched.
        if (Utils.isEmpty(mPath)) {
            imageHolder.thumbnail.setImageBitmap(null);
        } else {
            // Priority varies by position through the randomizer built from the constructor's
            // spanCount.
            glide.asBitmap()
                    .load(uri)
                    .dontAnimate()
                    .priority(priorityRandomizer.getPriority(position))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.image_error_placeholder)
                    .centerCrop()
                    .placeholder(R.color.gray_background)
                    .listener(new RequestListener() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                    failedUris.add(mPath);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                    failedUris.remove(mPath);
                                    return false;
                                }
                            }
                    )
                    .into(imageHolder.thumbnail);
        }
    }

    /**
     * Paths whose most recent load failed. Only the load listeners and isItemValid use
     * this set.
     */
    final HashSet<String> failedUris = new HashSet<>();

    /**
     * The base call always runs. A failed path then makes the row invalid.
     */
    @Override
    public final boolean isItemValid(int position) {
        return super.isItemValid(position)
                && !failedUris.contains(getPathAt(position));
    }

    /**
     * Column 1 of the row's cursor, or null when getCursorAt returns no cursor.
     */
    private String getPathAt(int position) {
        Cursor cursor = getCursorAt(position);
        return cursor == null ? null : cursor.getString(1);
    }

    /**
     * Returns null for an empty path. Otherwise it wraps the path as a File, so "/x/a.jpg" becomes
     * a file-scheme Uri for that file.
     */
    public final Uri getUriAt(int position) {
        String string = getPathAt(position);
        return Utils.isEmpty(string) ? null : Uri.fromFile(new File(string));
    }
}
