package com.norvenia.photolab.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.GlideUtils;
import com.norvenia.photolab.utils.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Thumbnail adapter over the fragment's models array. Arrays.asList gives a fixed-size view backed
 * by that array, so replaced elements show up on the next bind.
 */
class CropNRotateMultiFragment$ImageRecyclerViewAdapter extends RecyclerView.Adapter<CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder> {
    private final LayoutInflater inflater;
    private final Context appContext;
    private final List<CropNRotateModel> models;
    private final RequestManager glide;
    OnItemClickListener itemClickListener;
    /**
     * Position of the highlighted item; -1 means none.
     */
    private long selectedId = -1L;
    private final Drawable errorPlaceholder;
    private RecyclerView recyclerView;

    public CropNRotateMultiFragment$ImageRecyclerViewAdapter(Context context, CropNRotateModel[] models) {
        this.appContext = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
        this.errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
        this.models = Arrays.asList(models);
        this.glide = Glide.with(context);
        this.setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Tracked so setActivePosition sends change notifications only while attached.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public int getItemCount() {
        return this.models.size();
    }

    @Override
    public void onBindViewHolder(@NonNull CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder holder, int position) {
        // Clears any pending load on a recycled holder so an image from its previous position
        // cannot land late.
        this.glide.clear(holder.image);
        // Labels are one-based: position 0 shows "1".
        holder.label.setText(String.valueOf(position + 1));
        CropNRotateModel model = this.models.get(position);
        // 0 and 8 are VISIBLE and GONE; the badge marks result images.
        holder.badge.setVisibility(model.isResult() ? 0 : 8);
        ImageUriPair pair = model.uriPair;
        Uri remoteUri = pair.remote != null ? pair.remote.uri : null;
        // A URI-based signature is used only for result models that have a remote URI; all others
        // load with a null signature.
        final ObjectKey thumbSignatureRegion = model.isResult() && remoteUri != null ? GlideUtils.getUriSignature(remoteUri) : null;
        GlideUtils.loadImage(this.glide, pair.cache, pair.source.uri,
                remoteUri, holder.image,
                this.errorPlaceholder, null, pair.source.uri, thumbSignatureRegion);

        holder.frame.setChecked(position == this.selectedId);
        Utils.setListItemDescription(holder, position);
    }

    /**
     * Re-selecting the current position does nothing. Otherwise only the old and new rows are
     * rebound, and negative positions are skipped.
     */
    final void setActivePosition(int position) {
        if (this.selectedId == (long)position) {
            return;
        }

        int oldPosition = (int)this.selectedId;
        this.selectedId = (long)position;
        if (this.recyclerView != null) {
            if (oldPosition >= 0) {
                this.notifyItemChanged(oldPosition);
            }

            if (position >= 0) {
                this.notifyItemChanged(position);
            }
        }
    }

    @NonNull
    @Override
    public CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = this.inflater.inflate(R.layout.crop_multi_item, parent, false);
        return new CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder(this, root);
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions, which meets the stable-ids contract because the list is
        // fixed-size.
        return position >= 0 ? (long)position : -1L;
    }
}
