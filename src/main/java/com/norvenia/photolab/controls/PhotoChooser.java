/*
 * Declares four callbacks: selection query, chosen photo URI, permission denial, closing.
 */
package com.norvenia.photolab.controls;

public interface PhotoChooser {
    boolean hasSelection();

    void onPhotoSelected(String photoURI);

    void onPermissionDenied();

    void onChooserClosed();
}
