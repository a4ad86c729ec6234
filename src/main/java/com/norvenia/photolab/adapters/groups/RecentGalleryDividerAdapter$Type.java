package com.norvenia.photolab.adapters.groups;

import com.norvenia.aiportraits.R;

/**
 * Each divider kind carries the string resource used as its title.
 */
public enum RecentGalleryDividerAdapter$Type {
    GALLERY(R.string.photo_chooser_recent_gallery),
    FACE(R.string.photo_chooser_recent_gallery_face),
    WEB(R.string.photo_chooser_recent_web);

    public final int title;

    RecentGalleryDividerAdapter$Type(int title) {
        this.title = title;
    }
}
