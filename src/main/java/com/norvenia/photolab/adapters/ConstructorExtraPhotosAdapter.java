/*
 * Shows a list of photo URIs as round, clickable images within a grouped list. Glide loads each
 * URI with a circle transform and a circle placeholder, and every load carries a listener from
 * GlideUtils. A click on an image passes a fast-click check before it reaches the public
 * onItemClickListener with the holder and the view. Each item reports its URI as data but is
 * marked not valid and placed in section 0.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.ForegroundImageView;
import com.norvenia.photolab.utils.CircleTransform;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.List;

public class ConstructorExtraPhotosAdapter extends GroupAdapter {

    public static final String TAG = Utils.getTag(ConstructorExtraPhotosAdapter.class);

    @Override
    public final String getGroupTag() {
        return TAG;
    }

    private final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> ovalOutlineSetter = GlideUtils.OvalOutlineOnLoadSetter.create();

    private final RequestManager glide;
    private final LayoutInflater inflater;

    /**
     * Public and indexed directly by position. Nothing here notifies the adapter when it changes,
     * so the caller has to.
     */
    public List<Uri> uris;

    public OnItemClickListener onItemClickListener;

    public ConstructorExtraPhotosAdapter(Context context, List<Uri> uris) {
        glide = Glide.with(context);

        inflater = LayoutInflater.from(context);

        this.uris = uris;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return Utils.isEmpty(uris) ? 0 : uris.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while the list keeps its order.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;

        Uri uri = getUri(position);
        // A position without a URI leaves the holder as it was.
        if (uri == null) return;

        ForegroundImageView image = viewHolder.image;

        if (Utils.isLegacyDevice())
            image.setOutlineProvider(null);

        // Clearing first cancels any load still running for the view's previous position, so a
        // recycled view cannot show an older photo.
        glide.clear(image);

        // DiskCacheStrategy.RESOURCE writes only the transformed result to the disk cache.
        glide.asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CircleTransform())
                .placeholder(R.drawable.circle_placeholder)
                .listener(ovalOutlineSetter)
                .into(image);

        // The listener is reattached on every bind. It reads the adapter's onItemClickListener at
        // click time, so later changes to that field take effect.
        image.setOnClickListener(viewHolder.clickListener);
        image.setClickable(true);
    }

    private Uri getUri(int position) {
        return Utils.isValidIndex(uris, position) ? uris.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_constructor_variant, parent, false);
        return new ViewHolder(this, v);
    }

    @Override
    public final Object getItem(int position) {
        return getUri(position);
    }

    @Override
    public final boolean isItemValid(int position) {
        return false;
    }

    @Override
    public final char getItemSection(int position) {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ConstructorExtraPhotosAdapter adapter;
        public final ForegroundImageView image;

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that Utils.isFastClick flags as too rapid are dropped.
                if (Utils.isFastClick(v)) return;
                if (adapter.onItemClickListener != null) {
                    adapter.onItemClickListener.onItemClick(ViewHolder.this, v);
                }
            }
        };

        public ViewHolder(ConstructorExtraPhotosAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;

            // The inflated root itself must be a ForegroundImageView, or this cast fails.
            image = (ForegroundImageView) itemView;
        }
    }
}
