/*
 * Shows web image search results held in a plain list rather than a cursor. setItems swaps the
 * list and calls notifyGroupChanged. Item count, lookup and binding all read that list, and
 * positions outside it resolve to null. Each cell is forced to a square of thumbnailSize. Each
 * thumbnail URL gets a size query built once in the constructor. While Glide loads, the cell shows
 * a tinted placeholder made from the item's accent color.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.utils.Utils;

import java.util.List;
import java.util.Locale;

public class PhotoChooserWebImageAdapter extends GroupAdapter {
    public final static String TAG = Utils.getTag(PhotoChooserWebImageAdapter.class);

    /**
     * Side length written into the cell's layout params; the size requested through sizeQuery may
     * be smaller.
     */
    private final int thumbnailSize;
    private final String sizeQuery;
    private final LayoutInflater inflater;
    private final RequestManager glide;
    private final Context context;
    /**
     * Package-private and non-final; the holder reads it at click time through its owner.
     */
    OnItemClickListener itemClickListener;
    private List<ImageSearchAPI.TestSearchItem> items;
    public static final ImageSearchAPI.TestSearchItem placeholderItem = new ImageSearchAPI.TestSearchItem();

    public static class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The holder keeps its adapter rather than the listener, so a null or replaced
         * itemClickListener takes effect on the next click.
         */
        final PhotoChooserWebImageAdapter owner;
        public final ImageView thumbnail;

        public ImageHolder(PhotoChooserWebImageAdapter margs, View itemView) {
            super(itemView);
            this.owner = margs;
            thumbnail = itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (owner.itemClickListener != null) {
                owner.itemClickListener.onItemClick(this, v);
            }
        }
    }

    public PhotoChooserWebImageAdapter(Context context, int thumbnailSizeDp, OnItemClickListener itemClickListener) {
        this.thumbnailSize = thumbnailSizeDp;
        if (thumbnailSizeDp > 200) { // large cells request a half-size thumbnail
            // Integer division, so 300 and 301 both request 150, while 200 or less is requested at
            // full size. thumbnailSize keeps the original value.
            thumbnailSizeDp /= 2;
        }
        // Locale.US keeps the digits ASCII whatever the device locale; with 150 this gives
        // "&w=150&h=150&c=7".
        this.sizeQuery = String.format(Locale.US, "&w=%d&h=%d&c=7", thumbnailSizeDp, thumbnailSizeDp);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.glide = Glide.with(context);
        // getItemId returns the position, so after setItems the same slot keeps the same id even
        // when its content changes.
        setHasStableIds(true);
    }

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        return getItemAt(position);
    }

    public final void setItems(List<ImageSearchAPI.TestSearchItem> items) {
        this.items = items;
        notifyGroupChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public final ImageSearchAPI.TestSearchItem getItemAt(int position) {
        if (Utils.isValidIndex(items, position)) {
            return items.get(position);
        }
        return null;
    }

    /**
     * Always valid, because no load failures are tracked here.
     */
    @Override
    public final boolean isItemValid(int position) {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View convertView = inflater.inflate(R.layout.photo_chooser_image_item, parent, false);
        applyThumbnailSize(convertView);
        return new ImageHolder(this, convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageHolder imageHolder = (ImageHolder) holder;

        final ImageSearchAPI.TestSearchItem item = getItemAt(position);

        if (item != null) {
            // Resizes the ImageView itself as well as the cell that onCreateViewHolder already
            // sized.
            applyThumbnailSize(imageHolder.thumbnail);

            Uri uri;
            ColorDrawable imagePlaceholder;
            try {
                // The "#44" prefix forms an #AARRGGBB string with alpha 0x44, so accentColor must
                // be six hex digits. Anything parseColor rejects, including a null color that
                // concatenates to "null", falls back to a fixed color.
                imagePlaceholder = new ColorDrawable(Color.parseColor("#44" + item.accentColor));
            } catch (Throwable ex) {
                imagePlaceholder = new ColorDrawable(0xFFe0e0e0);
            }

            if (Utils.isEmpty(item.thumbnailUrl)) {
                uri = null;
            } else {
                // Adds a '?' only when the URL has none, so "img.jpg" becomes
                // "img.jpg?&w=150&h=150&c=7" and "img.jpg?a=1" becomes
                // "img.jpg?a=1&w=150&h=150&c=7".
                uri = Utils.parseUri(item.thumbnailUrl + (item.thumbnailUrl.contains("?") ? "" : "?") + sizeQuery);
            }

            if (Utils.isEmptyUri(uri)) {
                // Cancels any load left from the view's previous item, so it cannot replace the
                // placeholder.
                glide.clear(imageHolder.thumbnail);
                imageHolder.thumbnail.setImageDrawable(imagePlaceholder);
            } else {
                // dontTransform skips Glide's transformations, so the ImageView's own scaling
                // decides how the bitmap fits.
                glide.asBitmap()
                        .load(uri)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .error(R.drawable.image_error_placeholder)
                        .dontTransform()
                        .placeholder(imagePlaceholder)
                        .into(imageHolder.thumbnail);
            }
        }
    }

    /**
     * Changes and re-sets the params only when a side differs, and leaves views that have no
     * params yet alone.
     */
    private void applyThumbnailSize(View view) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && (layoutParams.width != thumbnailSize || layoutParams.height != thumbnailSize)) {
            layoutParams.width = thumbnailSize;
            layoutParams.height = thumbnailSize;
            view.setLayoutParams(layoutParams);
        }
    }
}
