package com.norvenia.stickers.models;

import android.net.Uri;

import java.util.ArrayList;

/**
 * Implemented by the activity that hosts an image grid and keeps which images are selected.
 */
public interface ImageSelector {
    /**
     * Stands in the grid for the camera entry, in place of an image uri.
     */
    Uri IMAGE_CAPTURE_ACTION = Uri.parse("image_selector://capture");

    /**
     * True when the uri became selected.
     */
    boolean toggleImageUri(Uri uri);

    void onCaptureImage();

    ArrayList<Uri> getSelectedImages();

    boolean isSelectedImage(Uri uri);

    /**
     * True when no more images can be selected.
     */
    boolean maxImageStickers();
}
