/*
 * Handles taps on a thumbnail in the multi-image crop screen. It switches the fragment's active
 * image and hands the previous model's crop state to the crop view. It then resets the view's zoom
 * and updates the highlighted thumbnail, the aspect buttons and the displayed image.
 */
package com.norvenia.photolab.fragments;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lyft.android.scissors.MyCropView;
import com.norvenia.aiportraits.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.toast.ToastType;

class CropNRotateMultiFragment$1 implements OnItemClickListener {
    final CropNRotateMultiFragment fragment;
    final Context context;

    CropNRotateMultiFragment$1(CropNRotateMultiFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, @NonNull View view) {
        int index = holder.getAdapterPosition();
        // Taps on an item with no adapter position, or on the item already active, do nothing.
        if (index != RecyclerView.NO_POSITION && index != this.fragment.activeIndex) {
            // Result images cannot be cropped, so the tap only shows a tip and the selection stays
            // where it was.
            if (this.fragment.models[index].isResult()) {
                Utils.showToast(this.context, R.string.post_process_crop_result_locked, ToastType.TIP);
                return;
            }
            int oldIndex = this.fragment.activeIndex;
            this.fragment.activeIndex = index;
            // This runs while the crop view still shows the previous image, so it has to come
            // before the reset below.
            this.fragment.cropView.fillCropNRotate(this.fragment.models[oldIndex].cropNRotate);
            MyCropView cropView = this.fragment.cropView;
            // Clearing manualPoint, setting scale to -1 and then recomputing sizes, touch state
            // and matrix drops the old image's zoom and pan before the new image is set.
            cropView.manualPoint = null;
            cropView.scale = -1.0F;
            cropView.updateSizes();
            cropView.touchManager.setScaleAndPosition(cropView.scale, cropView.manualPoint);
            cropView.updateImageMatrix();
            cropView.invalidate();
            this.fragment.imageAdapter.setActivePosition(index);
            this.fragment.updateAspectButtons();
            this.fragment.setCropImage(this.fragment.models[index]);
        }
    }
}
