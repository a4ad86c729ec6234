package com.norvenia.photolab.exceptions;

import android.content.ActivityNotFoundException;

/**
 * No app can pick a photo from the gallery.
 */
public class GalleryAppNotFoundException extends ActivityNotFoundException {

}
