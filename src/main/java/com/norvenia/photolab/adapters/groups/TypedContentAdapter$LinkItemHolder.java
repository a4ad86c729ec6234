package com.norvenia.photolab.adapters.groups;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.ads.AdCellHolder$Layout;
import com.norvenia.photolab.models.LinkModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Link tile with a localized title and a static or GIF preview.
 */
public class TypedContentAdapter$LinkItemHolder extends TypedContentAdapter$ItemHolder {
    public final ImageView imageView;
    public final TextView titleView;
    final TypedContentAdapter parentAdapter;

    public TypedContentAdapter$LinkItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent, AdCellHolder$Layout layout) {
        // SQUARE and PORTRAIT have their own layouts. Every other layout, COMBO included, uses the
        // combo layout.
        super(adapter, inflater.inflate(layout == AdCellHolder$Layout.SQUARE ? R.layout.link_item_square : layout == AdCellHolder$Layout.PORTRAIT ? R.layout.link_item_port : R.layout.link_item_combo, parent, false));
        this.parentAdapter = adapter;
        View v = this.itemView;
        this.titleView = (TextView)v.findViewById(android.R.id.title);
        this.imageView = (ImageView)v.findViewById(android.R.id.primary);
    }

    @Override
    public void onClick(View view) {
        if (parentAdapter.itemClickListener != null) {
            parentAdapter.itemClickListener.onItemClick(this, view);
        }
    }

    @Override
    public void bind(@NonNull TypedContent item, int position) {
        LinkModel linkModel = (LinkModel)item;

        String title = LocalizedString.getLocalized(this.parentAdapter.context, linkModel.title);
        this.titleView.setText(title);
        // INVISIBLE rather than GONE keeps the title's space, so tiles with and without titles
        // line up.
        this.titleView.setVisibility(Utils.isTextEmpty(title) ? View.INVISIBLE : View.VISIBLE);

        Uri preview = Utils.parseUri(linkModel.preview);
        // GIF detection uses the URL extension only. GIFs load without the columnWidth override or
        // preview options.
        boolean animated = FileExtension.isGif(FileExtension.getExtensionFromUrl(linkModel.preview));

        // Clearing first stops a recycled holder from receiving an earlier link's image.
        this.parentAdapter.glide.clear(this.imageView);
        if (!animated) {

            this.parentAdapter.glide.d()
                    .load(preview)
                    .a(Utils.getPreviewOptions(this.parentAdapter.context))
                    .override(this.parentAdapter.columnWidth, this.parentAdapter.columnWidth)
                    .a(Utils.getDiskCacheStrategy())
                    .into(this.imageView);

        } else {
            this.parentAdapter.glide.as(GifDrawable.class)
                    .load(preview)
                    .a(Utils.getDiskCacheStrategy())
                    .into(this.imageView);

        }
    }
}
