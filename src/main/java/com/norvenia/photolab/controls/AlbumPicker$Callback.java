package com.norvenia.photolab.controls;

/**
 * Receives album selections and popup visibility from AlbumPicker.
 */
public interface AlbumPicker$Callback {
    /**
     * bucket is null when the marker row was chosen.
     */
    public void onAlbumSelected(String bucket, int count);

    public void onAllAlbumsSelected();

    public void onPickerVisibilityChanged(boolean visible);
}
