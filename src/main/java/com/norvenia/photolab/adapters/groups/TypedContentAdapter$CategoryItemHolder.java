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
import com.norvenia.photolab.models.CategoryModel;
import com.norvenia.photolab.models.TypedContent;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.config.Settings$BadgeKind;
import com.norvenia.photolab.utils.GlideUtils$ScaleTypeRequestListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.FileExtension;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Category tile with a title, a "+N" new-item counter, an optional PRO badge and a static or GIF
 * preview.
 */
public class TypedContentAdapter$CategoryItemHolder extends TypedContentAdapter$ItemHolder {
    public final ImageView previewView;
    public final TextView countView;
    public final ImageView badgeView;
    public final TextView titleView;
    final TypedContentAdapter parentAdapter;

    public TypedContentAdapter$CategoryItemHolder(TypedContentAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        super(adapter, inflater.inflate(R.layout.templ_group_item, parent, false));
        this.parentAdapter = adapter;
        View v = this.itemView;
        this.titleView = (TextView)v.findViewById(android.R.id.title);
        this.countView = (TextView)v.findViewById(android.R.id.text1);
        this.previewView = (ImageView)v.findViewById(android.R.id.primary);
        this.badgeView = (ImageView)v.findViewById(android.R.id.icon1);

        // A locked app hides the badge here once. bind touches the badge only when unlocked, so it
        // stays hidden.
        if (!Utils.ensureUnlockedInApp(adapter.context)) {
            badgeView.setVisibility(View.GONE);
        }

        // Every layout except PORTRAIT gets a 4dp margin on all four sides, if the inflated view
        // has margin params.
        if (adapter.adLayout != AdCellHolder$Layout.PORTRAIT) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                int margins = Utils.dpToPx(4);
                ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(margins, margins, margins, margins);
                v.setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (parentAdapter.itemClickListener != null) {
            parentAdapter.itemClickListener.onItemClick(this, view);
        }
    }

    @Override
    public void bind(@NonNull TypedContent item, int position) {
        CategoryModel categoryModel = (CategoryModel)item;
        this.titleView.setText(LocalizedString.getLocalized(parentAdapter.context, categoryModel.title));
        if (Utils.ensureUnlockedInApp(parentAdapter.context)) {
            // The old badge load is cleared first, so a recycled holder cannot show a badge from
            // another category.
            parentAdapter.glide.clear(this.badgeView);
            // Only innerType "pro" gets a badge; null or any other value hides it.
            boolean showBadge = "pro".equals(categoryModel.innerType);
            if (showBadge) {
                Settings.loadBadge(parentAdapter.context, this.badgeView, Settings$BadgeKind.PRO);
            }
            this.badgeView.setVisibility(showBadge ? View.VISIBLE : View.GONE);
        }
        int newCount = categoryModel.newCount;
        // The text is set even when hidden. A count of 3 reads "+3"; zero or a negative count
        // hides it.
        this.countView.setVisibility(newCount > 0 ? View.VISIBLE : View.GONE);
        this.countView.setText("+" + String.valueOf(newCount));
        Uri preview = Utils.parseUri(categoryModel.preview);
        // GIF-ness comes from the URL extension, not the content. GIFs load without the square
        // columnWidth override that static previews use.
        boolean animated = FileExtension.isGif(FileExtension.getExtensionFromUrl(categoryModel.preview));

        parentAdapter.glide.clear(this.previewView);
        if (!animated) {

            parentAdapter.glide.e()
                    .load(preview)
                    .b(R.drawable.tmp_group_preview_default)
                    .a(Utils.getDiskCacheStrategy())
                    .a(Utils.getPreviewOptions(parentAdapter.context))
                    .j()
                    .override(parentAdapter.columnWidth, parentAdapter.columnWidth)
                    .a(GlideUtils$ScaleTypeRequestListener.CENTER_CROP)
                    .into(this.previewView);

        } else {

            parentAdapter.glide.as(GifDrawable.class)
                    .load(preview)
                    .b(R.drawable.tmp_group_preview_default)
                    .a(Utils.getDiskCacheStrategy())
                    .a(GlideUtils$ScaleTypeRequestListener.CENTER_CROP)
                    .into(this.previewView);
        }
    }
}
