/*
 * Holds the selection as an ordered list of uris and tells the optional callback after each
 * change; toggleImageUri and setSelectedImages are the only ways it changes. The limit counts
 * occupiedCount plus the selection, so with 2 occupied and maxCount 5 only 3 uris can be chosen.
 */
package com.norvenia.stickers.models;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Keeps the selected image uris in selection order. occupiedCount images are already in use
 * elsewhere and count against maxCount.
 */
public class SimpleImageSelectorImpl {
    private final Context context;
    private final int occupiedCount;
    private final int maxCount;
    private final SimpleImageSelectorImpl.Callback callback;
    private final ArrayList<Uri> selectedImages = new ArrayList<>();

    public SimpleImageSelectorImpl(Context context, int occupiedCount, int maxCount, SimpleImageSelectorImpl.Callback callback) {
        this.context = context;
        this.occupiedCount = occupiedCount;
        this.maxCount = maxCount;
        this.callback = callback;
    }

    /**
     * Removes a selected uri, or adds it when the limit allows. True when the uri became selected.
     */
    public boolean toggleImageUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        boolean selected;
        // remove succeeds for an already selected uri, so deselecting is allowed even when the
        // limit is reached.
        if (selectedImages.remove(uri)) {
            selected = false;
        } else if (maxImageStickers()) {
            // Full: nothing changes and the callback is not called.
            return false;
        } else {
            selectedImages.add(uri);
            selected = true;
        }
        notifyChanged();
        return selected;
    }

    public ArrayList<Uri> getSelectedImages() {
        // A copy, so callers can't change the selection without the callback.
        return new ArrayList<>(selectedImages);
    }

    public void setSelectedImages(ArrayList<Uri> images) {
        // Replaces rather than merges; a null list clears the selection.
        selectedImages.clear();
        if (images != null) {
            selectedImages.addAll(images);
        }
        notifyChanged();
    }

    public boolean isSelectedImage(Uri uri) {
        return selectedImages.contains(uri);
    }

    public int getCount() {
        return selectedImages.size();
    }

    public boolean maxImageStickers() {
        return occupiedCount + selectedImages.size() >= maxCount;
    }

    private void notifyChanged() {
        if (callback != null) {
            callback.onSelectedImagesChanged();
        }
    }

    public interface Callback {
        void onSelectedImagesChanged();
    }
}
