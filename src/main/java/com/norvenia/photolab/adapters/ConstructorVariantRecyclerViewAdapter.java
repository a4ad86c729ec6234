/*
 * Shows each ConstructorModel in a list as a round thumbnail of its original image, acting as one
 * GroupAdapter inside a grouped list. The list yields no items when it is empty or when its first
 * model has no original. Binding loads the cached copy of the original when present, otherwise the
 * source, through Glide with a circle transform. Models with errors are dimmed and show an error
 * foreground, and the selected index is drawn scaled up. setSelectedPosition refreshes only the
 * two affected items through group notifications, and clicks reach itemClickListener with double
 * clicks filtered out.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.ForegroundImageView;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class ConstructorVariantRecyclerViewAdapter extends GroupAdapter {

    public static final String logTag = Utils.getTag(ConstructorVariantRecyclerViewAdapter.class);
    public List<ConstructorModel> models;
    public OnItemClickListener itemClickListener;
    private final Context context;
    private final RequestManager requestManager;
    private final Drawable errorForeground;
    private final LayoutInflater inflater;
    /**
     * One listener instance reused for every bitmap load in this adapter.
     */
    private final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> ovalOutlineSetter = GlideUtils.OvalOutlineOnLoadSetter.create();

    /**
     * -1 means nothing is selected.
     */
    private long checkedPosition = -1;

    public ConstructorVariantRecyclerViewAdapter(Context context, List<ConstructorModel> models) {

        requestManager = Glide.with(context);
        this.context = context.getApplicationContext();
        this.errorForeground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_error_red_small, null);

        inflater = LayoutInflater.from(context);
        this.models = models;
        setHasStableIds(true);
    }

    @Override
    public String getGroupTag() {
        return logTag;
    }

    @Override
    public int getItemCount() {
        // An empty original on the first model hides the whole list, not just that item.
        return Utils.isEmpty(models) || models.get(0).isOriginalEmpty() ? 0 : models.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes if the list is reordered.
        return position;
    }

    @Override
    public char getItemSection(int position) {
        return 0;
    }

    @Override
    public final boolean isItemValid(int position) {
        return false;
    }

    @Override
    public final Object getItem(int position) {
        return getModel(position);
    }

    private ConstructorModel getModel(int position) {
        // A null list yields null, which onBindViewHolder treats as nothing to draw.
        if (this.models == null) {
            return null;
        }
        return models.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new ViewHolder(this, inflater.inflate(R.layout.item_constructor_variant, parent, false));
    }

    @Override
    public final void setSelectedPosition(int position) {
        // E.g. moving the selection from 1 to 3 refreshes items 1 and 3; a negative position
        // clears it.
        if (checkedPosition == position) return;

        final int old = (int) checkedPosition;
        checkedPosition = position;

        if (old >= 0) notifyGroupItemChanged(old);
        if (position >= 0) notifyGroupItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        final ViewHolder holder = (ViewHolder) rawHolder;

        final ConstructorModel model = getModel(position);
        // Models without an original are left unbound.
        if (model == null || model.isOriginalEmpty()) {
            return;
        }

        final boolean isError = model.hasError();
        final CropNRotateModel cropNRotateModel = model.getOriginalModel();
        // Prefers the cached copy of the original; the source uri is used only when the cache uri
        // is empty.
        Uri uri = Utils.isEmptyUri(cropNRotateModel.uriPair.cache) ?
                cropNRotateModel.uriPair.source.uri : cropNRotateModel.uriPair.cache;

        final ForegroundImageView image = holder.image;

        // setOutlineProvider exists only from API 21; clearing the outline makes a recycled view
        // start without one before the new load.
        if (Utils.hasLollipop()) {
            image.setOutlineProvider(null);
        }

        // Cancels the previous request on this view, so a late result can't overwrite the new
        // thumbnail.
        requestManager.clear(image);
        // RESOURCE stores the transformed circle bitmap on disk rather than the source data.
        requestManager
                .asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CircleTransform())
                .placeholder(R.drawable.circle_placeholder)
                .listener(ovalOutlineSetter)
                .into(image);
        image.setOnClickListener(holder.clickListener);
        image.setClickable(true);
        // Errors draw the image at half alpha (0x7F of 0xFF) over a light circle with the error
        // icon as foreground; otherwise the selector drawable is the foreground.
        image.setImageAlpha(isError ? 0x7F : 0xFF);
        image.setBackgroundResource(isError ? R.drawable.light_circle : 0);
        image.setSupportForeground(isError ? this.errorForeground : ResourcesCompat.getDrawable(context.getResources(), R.drawable.circle_selector, null));
        // Stops any running animation before the scale is set so it can't override the value; the
        // selected item is drawn 15% larger.
        image.clearAnimation();
        final float scale = position == this.checkedPosition ? 1.15f : 1.0f;
        image.setScaleX(scale);
        image.setScaleY(scale);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final ForegroundImageView image;
        final ConstructorVariantRecyclerViewAdapter adapter;
        /**
         * Ignores a click that Utils.isDoubleClick flags and reads the adapter's listener at click
         * time.
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isDoubleClick(v))
                    return;

                if (adapter.itemClickListener != null) {
                    adapter.itemClickListener.onItemClick(ViewHolder.this, v);
                }
            }
        };

        public ViewHolder(ConstructorVariantRecyclerViewAdapter adapter, View itemView) {
            super(itemView);

            this.adapter = adapter;
            image = (ForegroundImageView) itemView;
        }
    }
}
