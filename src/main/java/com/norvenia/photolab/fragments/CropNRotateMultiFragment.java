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

/**
 * Crop screen for several images, with a thumbnail strip to switch the active one.
 */
public class CropNRotateMultiFragment extends CropNRotateFragment {

    public static final String TAG = Utils.getTag(CropNRotateMultiFragment.class);
    CropNRotateMultiFragment$ImageRecyclerViewAdapter imageAdapter;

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

        RecyclerView imageStack = (RecyclerView) v.findViewById(R.id.imageStack);
        boolean isHorizontalList = resources.getBoolean(R.bool.chosen_list_orientation_horizontal);
        imageStack.setLayoutManager(new LinearLayoutManager(context, isHorizontalList ?
                LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false));
        int edgePadding = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int itemPadding = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);
        // With no divider spacing, the edge gap is list padding. Clip-to-padding is turned off so
        // items scroll through that gap. Otherwise a spacing decoration supplies both gaps.
        if (itemPadding == 0) {
            imageStack.setPadding(edgePadding, imageStack.getPaddingTop(),
                    edgePadding, imageStack.getPaddingBottom());
            imageStack.setClipToPadding(false);
        } else {
            RecyclerView.ItemDecoration itemDecoration;
            // The orientation decides which argument slots receive the edge padding.
            if (isHorizontalList) {
                itemDecoration = new ListSpacingItemDecoration(itemPadding,
                        edgePadding, 0, edgePadding, 0);
            } else {
                itemDecoration = new ListSpacingItemDecoration(itemPadding,
                        0, edgePadding, 0, edgePadding);
            }
            imageStack.addItemDecoration(itemDecoration);
        }
        imageAdapter = new CropNRotateMultiFragment$ImageRecyclerViewAdapter(context, models);
        imageAdapter.itemClickListener = new CropNRotateMultiFragment$1(this, context);
        // Set before setAdapter, while the adapter has no RecyclerView. The first bind then shows
        // the checked item and no change notifications are sent.
        imageAdapter.setActivePosition(activeIndex);
        imageStack.setAdapter(imageAdapter);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // An empty models array skips the reset loop.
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
        imageAdapter = null;
    }

}
