/*
 * Receives the crop models loaded by EmailNotificationsLoader. If the fragment is not finishing,
 * it clears the pending selection and delivers any models as "gallery" images at the captured view
 * and position. The transition name, source tag and last argument are passed as null.
 */
package com.norvenia.photolab.fragments;

import android.widget.ImageView;

import com.norvenia.photolab.loaders.EmailNotificationsLoader;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.Utils;

import java.util.ArrayList;

class PhotoChooserPagerFragment$9 implements EmailNotificationsLoader.Callback {
    final PhotoChooserPagerFragment fragment;
    final ImageView imageView;
    final int position;

    PhotoChooserPagerFragment$9(PhotoChooserPagerFragment fragment, ImageView imageView, int position) {
        this.fragment = fragment;
        this.imageView = imageView;
        this.position = position;
    }

    @Override
    public final void onLoaded(ArrayList<CropNRotateModel> models) {
        if (!Utils.isFinishing(this.fragment)) {
            // The pending selection is cleared before the emptiness check, so it is cleared even
            // when nothing is delivered.
            this.fragment.setPendingSelection(null, null);
            if (!Utils.isEmpty(models)) {
                this.fragment.deliverImages(models, "gallery", this.imageView, this.position, null, null, null);
            }
        }
    }
}
