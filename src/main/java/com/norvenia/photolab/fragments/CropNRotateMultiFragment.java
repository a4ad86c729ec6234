/*
 * Multi-image variant of the crop and rotate screen that adds a thumbnail list beside the
 * inherited crop view. It lets the user switch which CropNRotateModel is being edited. The list
 * adapter shows each model's image with a 1-based number and a badge on result images, and
 * highlights the item at the inherited activeIndex. A tap goes from the holder's click listener
 * through the adapter's itemClickListener to CropNRotateMultiFragment$1. That handler updates
 * activeIndex, the crop view and the adapter's highlight together.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.aiportraits.R;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.GlideUtils;
import java.util.Arrays;
import java.util.List;
import android.widget.ImageView;
import android.widget.TextView;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;

public class CropNRotateMultiFragment extends CropNRotateFragment {

    public static final String TAG = Utils.getTag(CropNRotateMultiFragment.class);
    /**
     * Package-visible so the tap handler can move the highlight; onDestroy clears it.
     */
    CropNRotateMultiFragment.ImageRecyclerViewAdapter imageAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate_multi, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        final Context context = getContext();
        final Resources resources = context.getResources();

        RecyclerView imageStack = v.findViewById(R.id.imageStack);
        // A boolean resource picks the list direction, so resource qualifiers can lay the list out
        // horizontally or vertically.
        boolean isHorizontalList = resources.getBoolean(R.bool.chosen_list_orientation_horizontal);
        imageStack.setLayoutManager(new LinearLayoutManager(context, isHorizontalList ?
                LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        int edgePadding = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int itemPadding = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With no divider, the edge spacing becomes the list's left and right padding in either
        // orientation. clipToPadding false lets items scroll under that padding instead of being
        // cut off at its edge.
        if (itemPadding == 0) {
            imageStack.setPadding(edgePadding, imageStack.getPaddingTop(),
                    edgePadding, imageStack.getPaddingBottom());
            imageStack.setClipToPadding(false);
        } else {
            RecyclerView.ItemDecoration itemDecoration;
            // Otherwise a spacing decoration carries both the divider and the edge spacing.
            // edgePadding goes in the second and fourth arguments for a horizontal list and in the
            // third and fifth for a vertical one.
            if (isHorizontalList) {
                itemDecoration = new ListSpacingItemDecoration(itemPadding,
                        edgePadding, 0, edgePadding, 0);
            } else {
                itemDecoration = new ListSpacingItemDecoration(itemPadding,
                        0, edgePadding, 0, edgePadding);
            }
            imageStack.addItemDecoration(itemDecoration);
        }
        imageAdapter = new CropNRotateMultiFragment.ImageRecyclerViewAdapter(context, models);
        // The listener and active position are set before the adapter is attached. The first
        // layout therefore already draws the right highlight, and setActivePosition sends no
        // notifications yet.
        imageAdapter.itemClickListener = new CropNRotateMultiFragment$1(this, context);
        imageAdapter.setActivePosition(activeIndex);
        imageStack.setAdapter(imageAdapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (!Utils.isEmptyArray(models)) {
            for (CropNRotateModel model : models) {
                // reset the crop point after state restore
                model.cropNRotate.pointF = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the adapter, which holds a Glide RequestManager and a context, once the fragment
        // is destroyed.
        imageAdapter = null;
    }

    /**
     * Thumbnail adapter over the models array. Item ids equal positions, and selectedId holds the
     * highlighted position, or -1 when nothing is highlighted.
     */
    static class ImageRecyclerViewAdapter extends RecyclerView.Adapter<CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private final Context appContext;
        private final List<CropNRotateModel> models;
        private final RequestManager glide;
        OnItemClickListener itemClickListener;
        private long selectedId = -1L;
        private final Drawable errorPlaceholder;
        private RecyclerView recyclerView;

        public ImageRecyclerViewAdapter(Context context, CropNRotateModel[] models) {
            this.appContext = context.getApplicationContext();
            this.inflater = LayoutInflater.from(context);
            this.errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
            // Arrays.asList wraps the array without copying, so the list has the array's fixed
            // size and sees changes made to its elements.
            this.models = Arrays.asList(models);
            this.glide = Glide.with(context);
            // Stable ids come from getItemId, which returns the position itself for any
            // non-negative position.
            this.setHasStableIds(true);
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // Kept so that setActivePosition sends change notifications only while the adapter is
            // attached.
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
        public void onBindViewHolder(@NonNull CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder holder, int position) {
            // Cancels any load still bound to this recycled holder, so an older image cannot land
            // on the new position.
            this.glide.clear(holder.image);
            holder.label.setText(String.valueOf(position + 1));
            CropNRotateModel model = this.models.get(position);
            // The badge marks result images.
            holder.badge.setVisibility(model.isResult() ? View.VISIBLE : View.GONE);
            ImageUriPair pair = model.uriPair;
            Uri remoteUri = pair.remote != null ? pair.remote.uri : null;
            // Only result images that have a remote URI get a signature built from that URI,
            // passed as the last argument to loadImage; all other items pass null.
            final ObjectKey thumbSignatureRegion = model.isResult() && remoteUri != null ? GlideUtils.getUriSignature(remoteUri) : null;
            GlideUtils.loadImage(this.glide, pair.cache, pair.source.uri,
                    remoteUri, holder.image,
                    this.errorPlaceholder, null, pair.source.uri, thumbSignatureRegion);

            // Compared against the long selectedId; while selectedId is -1 no item is checked.
            holder.frame.setChecked(position == this.selectedId);
            Utils.setListItemDescription(holder, position);
        }

        /**
         * Example: moving from 0 to 2 notifies items 0 and 2, so both rebind with their new
         * checked state. Asking for the current position returns at once, and negative positions
         * are never notified.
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
        public CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = this.inflater.inflate(R.layout.crop_multi_item, parent, false);
            return new CropNRotateMultiFragment.ImageRecyclerViewAdapter.ViewHolder(this, root);
        }

        @Override
        public long getItemId(int position) {
            return position >= 0 ? (long)position : -1L;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            final CropNRotateMultiFragment.ImageRecyclerViewAdapter adapter;
            public ImageView image;
            public StatedFrameLayout frame;
            public TextView label;
            public View badge;

            public ViewHolder(CropNRotateMultiFragment.ImageRecyclerViewAdapter adapter, @NonNull View itemView) {
                super(itemView);
                this.adapter = adapter;
                // The item root must itself be a StatedFrameLayout, because its checked state
                // shows the highlight and it receives the click.
                this.frame = (StatedFrameLayout)itemView;
                this.image = itemView.findViewById(android.R.id.icon);
                // Framework ids locate the image, the badge and the number label inside
                // crop_multi_item.
                this.badge = itemView.findViewById(android.R.id.icon1);
                this.label = itemView.findViewById(android.R.id.text1);
                this.frame.setOnClickListener(new CropNRotateMultiFragment$ImageRecyclerViewAdapter$ViewHolder$1(this, adapter));
            }
        }
    }
}
